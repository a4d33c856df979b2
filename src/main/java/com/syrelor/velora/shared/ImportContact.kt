package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Contacto para importación masiva — nombre y teléfono mínimos.
 */
@Serializable
data class ImportContact(
    val name: String,
    val phone: String,
)
