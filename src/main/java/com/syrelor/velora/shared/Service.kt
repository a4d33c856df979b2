/*
 * Holds one service with price and deposit in cents, duration and buffer in minutes, plus display
 * color and online visibility.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class Service(
    val id: String? = null,
    val name: String,
    val priceCents: Long,
    val durationMin: Int,
    val color: String = "#C0644A",
    val visibleOnline: Boolean = true,
    val category: String? = null,
    val description: String? = null,
    val bufferMin: Int = 0,
    val depositCents: Long = 0,
)
