/*
 * Filters the loaded phone contacts by the selection map, posts them as ImportContact items, and
 * writes either a summary built from the ImportResult counts or the ApiException message into
 * result, clearing busy on every exit.
 */
package com.syrelor.velora

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syrelor.velora.shared.ImportContact
import com.syrelor.velora.shared.ImportResult
import kotlinx.serialization.serializer

// Sends the selected contacts to the server and reports how many were imported.
internal suspend fun contactsImportAction(
    api: Api,
    selected: SnapshotStateMap<String, Boolean>,
    contacts: MutableState<List<PhoneContact>?>,
    busy: MutableState<Boolean>,
    result: MutableState<String?>,
) {

    result.value = try {
        // contacts.value must be non-null here or the !! throws; a contact is sent only when its
        // phone maps to true.
        val body = contacts.value!!
            .filter { selected[it.phone] == true }
            .map { ImportContact(it.name, it.phone) }
        val imported = api.call(
            "POST",
            "/clients/import",
            api.json.encodeToString(serializer<List<ImportContact>>(), body),
            serializer<ImportResult>(),
        )
        // The selection is cleared only after a successful call; when skipped is 0, the second
        // sentence is left out.
        selected.clear()
        "Se agregaron ${imported.created}. " + (if (imported.skipped > 0)
            "${imported.skipped} ya estaban registrados o no ten\u00edan un tel\u00e9fono v\u00e1lido." else "")
    } catch (e: ApiException) {
        e.message
    } finally {
        busy.value = false
    }
}
