/*
 * Shared constants: a trial length in days, four Spanish message templates with brace-wrapped
 * placeholders, and the expense category list.
 */
package com.syrelor.velora.shared

const val TRIAL_DAYS = 5L

/**
 * Uses seven placeholders, the only template with {servicio}, {fecha} and {hora}.
 */
const val DEFAULT_CONFIRM_TEMPLATE =
    "Hola {cliente}, le recordamos su {cita} de {servicio} en {negocio} el {fecha} a las {hora}. Confirme su asistencia aquí: {enlace}"

const val DEFAULT_RETURN_TEMPLATE =
    "Hola {cliente}, hace tiempo que no le vemos en {negocio}. Cuando guste, puede reservar su próxima {cita} aquí: {enlace}"

const val DEFAULT_REVIEW_TEMPLATE =
    "Hola {cliente}, gracias por su visita a {negocio}. ¿Nos regala su opinión? Le toma un minuto: {enlace}"

/**
 * Has no {cliente} or {negocio}, and its \n escapes put {datos_pago} on its own line.
 */
const val DEFAULT_DEPOSIT_TEMPLATE =
    "Para confirmar su {cita} transfiera el anticipo de {anticipo}:\n{datos_pago}\nEnvíe su comprobante por este medio y le confirmamos."

/** Category list for expenses. */
val EXPENSE_CATEGORIES = listOf("Insumos", "Materiales", "Herramientas", "Renta", "Publicidad", "Servicios (luz, agua, internet)", "Otros")
