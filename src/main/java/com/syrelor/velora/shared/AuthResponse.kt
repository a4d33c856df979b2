/*
 * Serializable record pairing a token string with a Master value; both are required because
 * neither has a default.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, val master: Master)
