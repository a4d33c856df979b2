/*
 * Serializable holder for a single error message string, which is required because it has no
 * default.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String)
