package com.syrelor.velora

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.East
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.InactiveClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer

// Save button of the client form: creates the client, or updates it when one is being edited.
@Composable
private fun RowScope.clientFormScreenBottomAction(
    scope: CoroutineScope,
    client: Client?,
    api: Api,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    name: MutableState<String>,
    error: MutableState<String?>,
    selectedTags: SnapshotStateMap<String, Boolean>,
    fotoUrl: MutableState<String>,
    diagnostico: MutableState<String>,
    diagnosticoCustom: MutableState<String>,
) {
    // The button is disabled while saving is true, so repeated taps cannot send a second request
    // while the first is still running.
    PrimaryButton(
        label = if (saving.value) "Guardando…" else "Guardar",
        onClick = {
            saving.value = true
            error.value = null
            scope.launch {
                // Any exception from building the request or from the call lands in onFailure,
                // which shows its message and re-enables the button. On success saving stays true,
                // because onDone leaves the form.
                runCatching {
                    // Blank optional fields are sent as null. Only checked tags are kept, and they
                    // are sorted so the list does not depend on the order they were selected.
                    val dto = ClientDto(
                        name = name.value.trim(),
                        tags = selectedTags.filterValues { it }.keys.sorted(),
                        fotoUrl = fotoUrl.value.ifBlank { null },
                        diagnostico = diagnostico.value.ifBlank { null },
                        // The custom diagnosis only applies when "Otro" is selected.
                        diagnosticoCustom = diagnosticoCustom.value.trim().ifBlank { null }
                            .takeIf { diagnostico.value == "Otro" },
                    )
                    // A null client means a new one, so it is created with POST; otherwise it is
                    // updated by id with PUT.
                    if (client == null) api.call("POST", "/clients", dto, ClientDto.serializer())
                    else api.call("PUT", "/clients/${client.id}", dto, ClientDto.serializer())
                }.onSuccess { onDone() }
                 .onFailure { t -> error.value = t.message; saving.value = false }
            }
        },
        modifier = Modifier.weight(1f),
        enabled = !saving.value && name.value.isNotBlank()
    )
}

@Composable
private fun InactiveList(api: Api, days: Int, open: (Screen) -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val state = rememberLoad(days) {
        api.call("GET", "/clients/inactive?days=$days", null, serializer<List<InactiveClient>>())
    }
    LoadBox(state, "los ${session.clients} inactivos") { inactive ->
        if (inactive.isEmpty()) Card { Empty("Sin ${session.clients} inactivos en este rango.") }
        else inactive.forEach { c ->
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(c.name, fontWeight = FontWeight.SemiBold)
                        // A null daysSince means the client has no recorded attendance.
                        Text("${c.daysSince?.let { "$it días sin asistir" } ?: "Sin asistencia registrada"} · ${c.phone}",
                            fontSize = 12.sp, color = Velora.colors.muted)
                    }
                    // Opens campaigns with this client already selected.
                    SmallButton({ open(Screen.Campaigns(selectedClientId = c.id)) }, "Mover") {
                        Icon(Icons.Filled.East, null, Modifier.size(16.dp))
                    }
                }
            }
            LVSpacer(8.dp)
        }
    }
}
