/*
 * Deletes the field on the server by id, then removes it from the list; an ApiException leaves the
 * list untouched and sets the error message.
 */
package com.syrelor.velora

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.syrelor.velora.shared.ClientField

suspend fun deleteClientField(api: Api, f: ClientField, fields: SnapshotStateList<ClientField>, error: MutableState<String?>) {
    try { api.delete("/client-fields/${f.id}"); fields.remove(f) }
    catch (e: ApiException) { error.value = e.message }
}
