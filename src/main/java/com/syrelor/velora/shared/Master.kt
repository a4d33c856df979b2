package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Fields without defaults (id, email, phone, name, slug, timezone) must appear in serialized
 * input; every other field falls back to its default when absent. The templates keep brace
 * placeholders such as {cliente} and {enlace} as literal text.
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
    val confirmTemplate: String =
        "Hola {cliente}, le recordamos su {cita} de {servicio} en {negocio} el {fecha} " +
            "a las {hora}. Confirme su asistencia aquí: {enlace}",
    /** Datos del anticipo. */
    val payment: PaymentInfo = PaymentInfo(),
    val depositTemplate: String =
        "Para confirmar su {cita} transfiera el anticipo de {anticipo}:\n" +
            "{datos_pago}\n" +
            "Envíe su comprobante por este medio y le confirmamos.",
    /** Tope de citas por día. */
    val dailyLimit: Int? = null,
    val returnTemplate: String =
        "Hola {cliente}, hace tiempo que no le vemos en {negocio}. Cuando guste, " +
            "puede reservar su próxima {cita} aquí: {enlace}",
    val reviewTemplate: String =
        "Hola {cliente}, gracias por su visita a {negocio}. ¿Nos regala su opinión? " +
            "Le toma un minuto: {enlace}"
)
