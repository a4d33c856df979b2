/*
 * Serializable request body that carries a single device token string.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRequest(val token: String)
