/*
 * Pairs a screen's load state with a callback that fetches it again.
 */
package com.syrelor.velora

class Loaded<T>(val state: Load<T>, val reload: () -> Unit)
