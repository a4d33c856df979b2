/*
 * Sends the form's appointment to /appointments and passes the Appointment the server returns to
 * onCreated. An ApiException puts its message in error instead, and busy is cleared on every exit.
 */
package com.syrelor.velora

import androidx.compose.runtime.MutableState
import com.syrelor.velora.shared.Appointment
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.serializer

internal suspend fun submitAppointment(
    api: Api,
    clientId: MutableState<String?>,
    serviceId: MutableState<String?>,
    day: MutableState<LocalDate>,
    time: MutableState<LocalTime>,
    notes: MutableState<String>,
    onCreated: (Appointment) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Both ids must be non-null, or the throw escapes the ApiException handler. startsAt joins
        // day and time in zone as a UTC instant string, and blank notes become null.
        val a = Appointment(
            clientId = clientId.value!!,
            serviceId = serviceId.value!!,
            startsAt = day.value.atTime(time.value).atZone(zone).toInstant().toString(),
            notes = notes.value.takeIf { it.isNotBlank() },
        )
        val created = api.call(
            "POST", "/appointments", api.json.encodeToString(serializer<Appointment>(), a), serializer<Appointment>(),
        )
        onCreated(created)
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
