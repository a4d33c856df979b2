/*
 * Holds one appointment as a serializable value: client, service and start time, plus optional
 * end, price, status, client and service display details, and deposit, confirmation and review
 * flags.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoded, so only clientId, serviceId and startsAt are
 * required.
 */
@Serializable
data class Appointment(
    val id: String? = null,
    val clientId: String,
    val serviceId: String,
    val startsAt: String,
    val endsAt: String? = null,
    val priceCents: Long? = null,
    val status: AppointmentStatus = AppointmentStatus.BOOKED,
    val notes: String? = null,
    val clientName: String? = null,
    val clientPhone: String? = null,
    val serviceName: String? = null,
    val serviceColor: String? = null,
    val confirmToken: String? = null,
    val confirmed: Boolean = false,
    val depositCents: Long = 0,
    val depositPaid: Boolean = false,
    val online: Boolean = false,
    val productsCents: Long = 0,
    val reviewed: Boolean = false,
)
