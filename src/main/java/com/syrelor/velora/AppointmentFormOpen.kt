/*
 * Wraps a navigation callback so that calling it opens the appointment form for one appointment
 * and day.
 */
package com.syrelor.velora

import com.syrelor.velora.shared.Appointment
import java.time.LocalDate

// AppointmentItem's "open appointment" lambda – calls open(...).
internal class AppointmentFormOpen(
    private val open: (Screen) -> Unit,
    private val a: Appointment,
    private val day: LocalDate,
) : () -> Unit {
    /**
     * Builds a fresh AppointmentForm screen on each call.
     */
    override fun invoke() = open(Screen.AppointmentForm(a, day))
}
