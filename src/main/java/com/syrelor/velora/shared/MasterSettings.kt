package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input and still decode; the first five have
 * no defaults and must be present. The deposit template uses {cita}, {anticipo}, {datos_pago}.
 */
@Serializable
data class MasterSettings(
    val businessName: String?,
    val brandColor: String?,
    val businessType: BusinessType,
    val blocksEnabled: Boolean,
    val confirmTemplate: String,
    val payment: PaymentInfo = PaymentInfo(),
    val depositTemplate: String = DEFAULT_DEPOSIT_TEMPLATE,
    /** Reservaciones máximas por día. null = sin tope. */
    val dailyLimit: Int? = null,
    /** Plantillas de mensajes automáticos: recompra y reseña. Placeholders:
     *  {negocio}, {cita}, {cliente}, {enlace}. */
    val returnTemplate: String = DEFAULT_RETURN_TEMPLATE,
    val onlineBooking: Boolean = true,
    val reviewTemplate: String = DEFAULT_REVIEW_TEMPLATE,
)
