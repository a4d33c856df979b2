/*
 * Maps a list index to the content type of the appointment at that position.
 */
package com.syrelor.velora

import com.syrelor.velora.shared.Appointment

internal class AppointmentItemContentTypeAt(
    private val contentType: (Appointment) -> Any?,
    private val items: List<Appointment>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws from items[i].
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
