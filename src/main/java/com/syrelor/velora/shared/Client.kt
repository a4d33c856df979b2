/*
 * Serializable client record needing only a name; the rest default to null or an empty map.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class Client(
    val id: String? = null,
    val name: String,
    val phone: String? = null,
    val birthday: String? = null,
    val notes: String? = null,
    val custom: Map<String, String> = emptyMap(),
)
