package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/** Resumen de métricas sobre un rango de fechas. */
@Serializable
data class Stats(
    val from: String,
    val to: String,
    val doneCents: Long,
    val bookedCents: Long,
    val expensesCents: Long,
    val doneCount: Int,
    val bookedCount: Int,
    val cancelledCount: Int,
    val noShowCount: Int,
    val avgTicketCents: Long,
    val onlineCount: Int,
    val newClients: Int,
    val byService: List<ServiceStat>,
    val byCategory: List<CategoryStat>,
    /** Ingresos por ventas de productos en el rango. */
    val productsCents: Long = 0,
    val byProduct: List<ProductStat> = emptyList(),
)
