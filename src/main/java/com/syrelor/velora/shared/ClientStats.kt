package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/** Spend per client. All money in hundredths of unit. */
@Serializable
data class ClientStats(
    val client: Client,
    val totalCents: Long,
    val last30DaysCents: Long,
    val avgTicketCents: Long,
    val doneCount: Int,
    val cancelledCount: Int
)
