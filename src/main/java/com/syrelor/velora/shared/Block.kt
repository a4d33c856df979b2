/*
 * Serializable time span with an optional id and reason; start and end times stay unparsed
 * strings.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
data class Block(
    val id: String? = null,
    val startsAt: String,
    val endsAt: String,
    val reason: String? = null,
)
