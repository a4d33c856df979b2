package com.syrelor.velora

import androidx.compose.runtime.MutableState
import com.syrelor.velora.shared.Appointment
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer

// AppointmentDetail's "mark deposit paid" handler – posts an empty body and
// returns the updated appointment.
internal class MarkDepositPaidAction(
    private val api: Api,
    private val a: MutableState<Appointment>,
) : suspend () -> Appointment {
    /**
     * The id is read when called, not when constructed; the body is a serialized null, the four
     * characters null.
     */
    override suspend operator fun invoke(): Appointment =
        api.call("POST", "/appointments/${a.value.id}/deposit-paid", api.json.encodeToString<Unit?>(null), serializer<Appointment>())
}
