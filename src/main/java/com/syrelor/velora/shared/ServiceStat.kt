/*
 * Pairs a service name with a count and a revenue total in cents.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class ServiceStat(
    val name: String,
    val count: Int,
    val revenueCents: Long,
)
