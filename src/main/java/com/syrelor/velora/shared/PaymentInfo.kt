/*
 * Holds optional, serializable bank destination data; isEmpty checks only the three account
 * identifiers, while lines() prints every non-null field on its own line, with CLABE and card
 * digits grouped in fours.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/**
 * Datos bancarios de destino.
 */
@Serializable
data class PaymentInfo(
    val bankName: String? = null,
    val accountHolder: String? = null,
    val accountNumber: String? = null,
    val cardNumber: String? = null,
    val clabe: String? = null,
) {
    /**
     * Bank name and holder do not count here, and blank strings count as absent; a clabe of "  "
     * with the others null gives true.
     */
    val isEmpty: Boolean get() = listOf(accountNumber, cardNumber, clabe).all { it.isNullOrBlank() }

    /** Texto legible, un dato presente por línea. */
    fun lines(): String = listOfNotNull(
        bankName?.let { "Banco: $it" },
        accountHolder?.let { "Titular: $it" },
        clabe?.let { "CLABE: ${it.chunked(4).joinToString(" ")}" },
        cardNumber?.let { "Tarjeta: ${it.chunked(4).joinToString(" ")}" },
        accountNumber?.let { "Cuenta: $it" },
    ).joinToString("\n")
}
