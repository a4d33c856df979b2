package com.syrelor.velora

/** Cuándo se avisa de una cita: las horas de antelación de cada aviso; OFF no avisa. */
enum class ReminderMode(val label: String, val hoursBefore: List<Int>) {
    OFF("Sin recordatorios", emptyList()),
    DAY("Un día antes", listOf(24)),
    HOURS("Dos horas antes", listOf(2)),
    BOTH("Un día antes y dos horas antes", listOf(24, 2)),
}
