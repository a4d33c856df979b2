/*
 * Builds a Client from the form's state values and sends it with Api.call, as a POST to /clients
 * when there is no existing client or a PUT to its id otherwise. The form closes only when the
 * call returns; an ApiException message goes into error instead. busy is set back to false on
 * every exit, including failures.
 */
package com.syrelor.velora

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syrelor.velora.shared.Client
import java.time.LocalDate
import kotlinx.serialization.serializer

// Saves the client form: creates a new client or updates the existing one, then closes the form.
@Suppress("NAME_SHADOWING")
internal suspend fun clientFormSaveAction(
    custom: SnapshotStateMap<String, String>,
    existing: Client?,
    api: Api,
    close: () -> Unit,
    name: MutableState<String>,
    phone: MutableState<String>,
    birthday: MutableState<LocalDate?>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {

    try {
        val name = name.value.trim()
        // Blank phone or notes become null instead of empty strings, while name is only trimmed
        // and may still be empty.
        val phone = phone.value.ifBlank { null }
        val birthday = birthday.value?.toString()
        val notes = notes.value.ifBlank { null }
        val client = Client(name = name, phone = phone, birthday = birthday, notes = notes, custom = custom.toMap())
        // Only ApiException is caught here; any other exception still propagates after the finally
        // block clears busy.
        try {
            if (existing == null) {
                api.call("POST", "/clients", api.json.encodeToString(serializer<Client>(), client), serializer<Client>())
            } else {
                // The server's reply is decoded as a Client but then discarded.
                api.call("PUT", "/clients/" + existing.id, api.json.encodeToString(serializer<Client>(), client), serializer<Client>())
            }
            close()
        } catch (e: ApiException) {
            error.value = e.message
        }
    } finally {
        busy.value = false
    }
}
