/*
 * Plain serializable record pairing a product name with a quantity and revenue.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Revenue is stored as whole cents in a Long, so amounts stay exact without floating-point
 * rounding.
 */
@Serializable
data class ProductStat(
    val name: String,
    val qty: Int,
    val revenueCents: Long,
)
