package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/** A business expense. */
@Serializable
data class Expense(
    val id: String? = null,
    val spentOn: String,
    val category: String,
    val amountCents: Long,
    val note: String? = null,
)
