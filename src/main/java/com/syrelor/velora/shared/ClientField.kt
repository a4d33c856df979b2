package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/** Client field definition. */
@Serializable
data class ClientField(
    val id: String? = null,
    val label: String
)
