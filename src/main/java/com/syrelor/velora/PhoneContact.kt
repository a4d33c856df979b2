/*
 * Holds a contact's name and phone number as two plain strings.
 */
package com.syrelor.velora

data class PhoneContact(val name: String, val phone: String)
