/*
 * Maps a list index to the key of the appointment at that position.
 */
package com.syrelor.velora

import com.syrelor.velora.shared.Appointment

internal class AppointmentItemKeyAt(
    private val key: (Appointment) -> String,
    private val items: List<Appointment>,
) : (Int) -> Any {
    /**
     * The result is never null, because key returns a String.
     */
    override fun invoke(i: Int): Any = key(items[i])

}
