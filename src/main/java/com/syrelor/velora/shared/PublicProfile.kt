package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Public profile of a business: its services, optional contact and branding data,
 * the words used for clients and appointments, and a rating summary with reviews.
 */
@Serializable
data class PublicProfile(
    val name: String,
    val slug: String,
    val services: List<Service>,
    val phone: String? = null,
    val brandColor: String? = null,
    val logoUrl: String? = null,
    val clientWord: String = "cliente",
    val appointmentWord: String = "cita",
    val businessType: BusinessType = BusinessType.SPA,
    val ratingAvg: Double? = null,
    val ratingCount: Int = 0,
    val reviews: List<Review> = emptyList(),
)
