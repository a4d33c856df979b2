/*
 * Describes one weekday's working hours, with an optional break, as serializable data.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Break fields default to null, so decoding accepts input without them.
 */
@Serializable
data class WorkDay(
    val weekday: Int,
    val start: String,
    val end: String,
    val breakStart: String? = null,
    val breakEnd: String? = null
)
