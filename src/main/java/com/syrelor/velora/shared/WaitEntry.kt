package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Decoding requires clientId and day; any other missing field falls back to its default.
 */
@Serializable
data class WaitEntry(
    val id: String? = null,
    val clientId: String,
    val serviceId: String? = null,
    /** Día para el que el cliente quiere cita. */
    val day: String,
    val note: String? = null,
    val clientName: String? = null,
    val clientPhone: String? = null,
    val serviceName: String? = null,
    /** True cuando un hueco quedó libre en su día. */
    val freed: Boolean = false,
)
