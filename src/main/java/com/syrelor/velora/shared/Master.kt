/*
 * Holds one master's profile as an immutable serializable value: identity and contact data,
 * business settings, booking switches, deposit data and message templates, where defaulted fields
 * may be absent from decoded input.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Only id, email, phone, name, slug and timezone lack defaults, so every decoded payload must
 * carry them; email may be null but its key is still required.
 */
@Serializable
data class Master(
    val id: String,
    val email: String?,
    val phone: String,
    val name: String,
    val slug: String,
    val timezone: String,
    val trialEndsAt: String? = null,
    val subscriptionActive: Boolean = false,
    val businessName: String? = null,
    val brandColor: String? = null,
    /** Contador de versión del logo. */
    val logoVersion: Int = 0,
    val businessType: BusinessType = BusinessType.SPA,
    val blocksEnabled: Boolean = false,
    val onlineBooking: Boolean = true,
    val confirmTemplate: String = DEFAULT_CONFIRM_TEMPLATE,
    /** Datos del anticipo. */
    val payment: PaymentInfo = PaymentInfo(),
    val depositTemplate: String = DEFAULT_DEPOSIT_TEMPLATE,
    /** Tope de citas por día. */
    val dailyLimit: Int? = null,
    val returnTemplate: String = DEFAULT_RETURN_TEMPLATE,
    val reviewTemplate: String = DEFAULT_REVIEW_TEMPLATE
)
