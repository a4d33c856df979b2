/*
 * Posts a WaitEntry for the chosen client and day to /waitlist, then calls close. An ApiException
 * puts its message in error, and busy is cleared on every exit.
 */
package com.syrelor.velora

import androidx.compose.runtime.MutableState
import com.syrelor.velora.shared.WaitEntry
import java.time.LocalDate
import kotlinx.serialization.serializer

internal suspend fun submitWaitlistEntry(
    api: Api,
    clientId: MutableState<String?>,
    serviceId: MutableState<String?>,
    day: MutableState<LocalDate>,
    note: MutableState<String>,
    close: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only clientId is required, and a null there throws past the handler. serviceId may stay
        // null, day goes out as ISO yyyy-MM-dd text, and a blank note becomes null.
        val entry = WaitEntry(
            clientId = clientId.value!!,
            serviceId = serviceId.value,
            day = day.value.toString(),
            note = note.value.takeIf { it.isNotBlank() },
        )
        api.call("POST", "/waitlist", api.json.encodeToString(serializer<WaitEntry>(), entry), serializer<WaitEntry>())
        close()
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
