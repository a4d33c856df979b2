package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

// Actualizaciones: citas nuevas, confirmaciones y momento actual
@Serializable
data class Updates(
    val newBookings: List<Appointment>,   // citas nuevas
    val confirmations: List<Appointment>, // citas confirmadas
    val now: String                       // momento actual
)
