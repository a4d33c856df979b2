/*
 * Serializable booking payload that pairs a service and a start-time string with the customer's
 * name and phone.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class BookingRequest(
    val serviceId: String,
    val startsAt: String,
    val name: String,
    val phone: String,
)
