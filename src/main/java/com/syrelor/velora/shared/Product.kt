package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Producto con nombre y precio en centavos; id es opcional.
 */
@Serializable
data class Product(val id: String? = null, val name: String, val priceCents: Long)
