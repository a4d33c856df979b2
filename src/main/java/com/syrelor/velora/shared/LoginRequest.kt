/*
 * Carries the email and password that POST /auth/login reads to sign in.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
