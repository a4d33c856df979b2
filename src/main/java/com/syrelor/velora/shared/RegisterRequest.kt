/*
 * Holds sign-up details as a serializable value for encoding and decoding.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit the business fields, which then default to null and SPA.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val name: String,
    val phone: String,
    val businessName: String? = null,
    val businessType: BusinessType = BusinessType.SPA
)
