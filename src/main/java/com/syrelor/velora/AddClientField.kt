/*
 * Posts a new client field built from the trimmed label and, on success, shows it in the list and
 * clears the label; API errors go to the error state.
 */
package com.syrelor.velora

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.syrelor.velora.shared.ClientField

import kotlinx.serialization.serializer

suspend fun addClientField(fields: SnapshotStateList<ClientField>, api: Api, label: MutableState<String>, error: MutableState<String?>) {
    try {
        val field = ClientField(label = label.value.trim())
        // The request body is sent as already encoded JSON
        val body = api.json.encodeToString(serializer<ClientField>(), field)
        val added = api.call("POST", "/client-fields", body, serializer<ClientField>())
        // Appends the server's reply, not the local object.
        fields.add(added)
        label.value = ""
    } catch (e: ApiException) { error.value = e.message }
}
