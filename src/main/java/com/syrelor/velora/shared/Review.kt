/*
 * Holds one review as a kotlinx-serializable record in which only rating is required.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * A missing published field decodes as false.
 */
@Serializable
data class Review(
    val id: String? = null,
    val rating: Int,
    val comment: String? = null,
    val clientName: String? = null,
    val serviceName: String? = null,
    val createdAt: String? = null,
    val published: Boolean = false,
)
