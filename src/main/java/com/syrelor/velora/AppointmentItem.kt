package com.syrelor.velora

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syrelor.velora.shared.Appointment
import java.time.LocalDate

// items(appointments) { a -> … } – one AppointmentCard per appointment, opening
// the appointment form for the day when clicked.
internal class AppointmentItem(
    private val items: List<Appointment>,
    private val open: (Screen) -> Unit,
    private val day: LocalDate,
) {
    @Composable
    operator fun invoke(
        @Suppress("unused") scope: LazyItemScope,
        i: Int,
    ) {
        val a = items[i]
        // Keying remember on open, a and day rebuilds the click handler when any of them changes,
        // so a stale appointment or day is never opened.
        AppointmentCard(a, remember(open, a, day) { AppointmentFormOpen(open, a, day) })
    }
}
