/*
 * Immutable row pairing a weekday number with its open hours and optional break window.
 */
package com.syrelor.velora

import java.time.LocalTime

data class DayRow(
    val weekday: Int,
    val on: Boolean,
    val start: LocalTime,
    val end: LocalTime,
    val breakOn: Boolean,
    val breakStart: LocalTime,
    val breakEnd: LocalTime,
)
