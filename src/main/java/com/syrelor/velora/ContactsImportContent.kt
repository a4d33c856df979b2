/*
 * Renders the contacts import screen from state the caller owns, choosing one branch per
 * composition: a permission prompt that requests READ_CONTACTS, a spinner while the contact list
 * is still null, an empty message, or the searchable, selectable list with an import button. Every
 * state arrives as a MutableState or a SnapshotStateMap, so the search text and selection changes
 * written here update the caller's state and recompose. Selection is keyed by phone number. The
 * import button gets the same selection, contacts, saving and error states, plus the scope and api
 * it needs to save.
 */
package com.syrelor.velora

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Body of the contacts import screen: the permission prompt, the loading and empty states,
 * the searchable contact list with its selection row, and the import actions.
 */
@Composable
internal fun ContactsImportContent(
    session: Session,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    selected: SnapshotStateMap<String, Boolean>,
    permissionState: MutableState<Boolean>,
    contactsState: MutableState<List<PhoneContact>?>,
    searchState: MutableState<String>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    api: Api,
    savingState: MutableState<Boolean>,
    pad: PaddingValues,
) {
    // Reading these delegates during composition subscribes this composable to them, and assigning
    // to the var delegates writes back into the caller's states.
    val hasPermission by permissionState
    val contacts by contactsState
    var search by searchState
    var error by errorState
    var saving by savingState

    Column(Modifier.padding(pad).fillMaxSize()) {
        // The order of branches matters: permission comes first, then null means still loading, so
        // the `contacts!!` calls below run only once the list is non-null.
        when {
            !hasPermission -> EmptyState(
                "Permiso para leer contactos",
                "Citala solo lee nombre y teléfono de los contactos que usted elija importar como ${session.clients}.",
                actionLabel = "Permitir acceso",
                onAction = { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) },
            )
            contacts == null -> Centered { CircularProgressIndicator() }
            contacts!!.isEmpty() -> EmptyState(
                "Sin contactos con teléfono",
                "No se encontraron contactos con número en este teléfono.",
            )
            else -> {
                // The query is trimmed and lowercased with the MX locale. Names are compared
                // lowercased, phones as they are, so " Ana " becomes "ana" and matches "Mariana",
                // while "55" matches any phone containing "55".
                val query = search.trim().lowercase(MX)
                val visible = contacts!!.filter {
                    query.isEmpty() || it.name.lowercase(MX).contains(query) || it.phone.contains(query)
                }
                // Only true entries are counted, because deselecting stores false rather than
                // removing the key. The count covers the whole map, including contacts hidden by
                // the current search.
                val selectedCount = selected.values.count { it }
                Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        placeholder = { Text("Buscar contacto o teléfono") },
                        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                        singleLine = true,
                        shape = Radius.container,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${visible.size} contactos",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Only the currently visible contacts are toggled. If every one of them is
                        // already selected they are all set to false, otherwise they are all set
                        // to true. Selections hidden by the filter are left as they are.
                        TextButton(onClick = {
                            val allVisibleSelected = visible.all { selected[it.phone] == true }
                            visible.forEach { selected[it.phone] = !allVisibleSelected }
                        }) {
                            // The isNotEmpty check is needed because all() is true on an empty
                            // list, so without it an empty search result would show "Quitar
                            // selección".
                            Text(
                                if (visible.isNotEmpty() && visible.all { selected[it.phone] == true }) "Quitar selección"
                                else "Seleccionar todos"
                            )
                        }
                    }
                    LazyColumn(Modifier.weight(1f)) {
                        // Rows are keyed by phone, the same key as the selection map, so each row
                        // keeps its identity as the filter changes.
                        items(visible.size, key = { visible[it].phone }) { i ->
                            val contact = visible[i]
                            // A phone missing from the map counts as unselected, so the first tap
                            // stores true and the next tap stores false.
                            Item(
                                title = contact.name,
                                subtitle = contact.phone,
                                onClick = { selected[contact.phone] = !(selected[contact.phone] == true) },
                                trailing = { ContactCheckbox(selected, contact) },
                                showChevron = false,
                            )
                        }
                    }
                    // The error text appears under the list only while errorState holds a message.
                    error?.let { Text(it, modifier = Modifier.padding(vertical = 8.dp)) }
                }
                BottomActions {
                    // The button receives the raw states rather than their values, so it can set
                    // saving, error and contacts itself while it imports.
                    ContactsImportButton(selectedCount, scope, api, savingState, selected, contactsState, errorState)
                }
            }
        }
    }
}
