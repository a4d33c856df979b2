/*
 * Serializable pair of counts telling how many entries were created and how many were skipped.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class ImportResult(
    val created: Int,
    val skipped: Int,
)
