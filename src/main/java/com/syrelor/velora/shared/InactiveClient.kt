/*
 * Serializable record pairing a Client with its last visit, kept as a string, and the days since.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class InactiveClient(
    val client: Client,
    val lastVisit: String,
    val daysSince: Int,
)
