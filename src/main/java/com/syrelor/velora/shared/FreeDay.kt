package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/** A free day and its time windows. */
@Serializable
data class FreeDay(
    val day: String,
    val windows: List<String>,
)
