package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

// ===== Reviews =====

@Serializable
data class ReviewRequest(
    val rating: Int,
    val comment: String? = null
)
