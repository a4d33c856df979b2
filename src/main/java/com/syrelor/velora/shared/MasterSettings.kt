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
    val depositTemplate: String = "Para confirmar su {cita} transfiera el anticipo de {anticipo}:\n{datos_pago}\nEnvíe su comprobante por este medio y le confirmamos.",
    /** Reservaciones máximas por día. null = sin tope. */
    val dailyLimit: Int? = null,
    /** Plantillas de mensajes automáticos: recompra y reseña. Placeholders:
     *  {negocio}, {cita}, {cliente}, {enlace}. */
    val returnTemplate: String = "Hola {cliente}, hace tiempo que no le vemos en {negocio}. Cuando guste, puede reservar su próxima {cita} aquí: {enlace}",
    val onlineBooking: Boolean = true,
    val reviewTemplate: String = "Hola {cliente}, gracias por su visita a {negocio}. ¿Nos regala su opinión? Le toma un minuto: {enlace}",
)
