/*
 * Serializable record pairing a category name with an amount in whole cents.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class CategoryStat(val category: String, val amountCents: Long)
