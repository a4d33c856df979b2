package com.syrelor.velora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.ClientField
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Content of the client form screen: the contact and record fields, the
// error line and the bottom actions.
@Composable
internal fun clientFormScreenContent(
    loaded: Loaded<List<ClientField>>,
    name: MutableState<String>,
    phone: MutableState<String>,
    birthday: MutableState<LocalDate?>,
    pickerOpen: MutableState<Boolean>,
    map: SnapshotStateMap<String, String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    client: Client?,
    api: Api,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    pad: PaddingValues
) {
    // imePadding on the outer column keeps the bottom actions above the keyboard, and the padded
    // area is left for the inner column to fill.
    Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
        // weight(1f) gives this column only the height left after BottomActions, so the fields
        // scroll while the actions stay pinned below them.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            SectionLabel("Contacto")
            VCard(contentPadding = PaddingValues(16.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    OutlinedTextField(
                        phone.value, { phone.value = it },
                        label = { Text("Teléfono") },
                        supportingText = { Text("Con prefijo de país, sin espacios") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(), singleLine = true
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An unset birthday reads "Sin registrar", and tapping only raises
                        // pickerOpen.
                        PickerField("Cumpleaños (opcional)", birthday.value?.let { it.long() } ?: "Sin registrar", Modifier.weight(1f)) { pickerOpen.value = true }
                        // Clearing is offered only once a date is set, and it resets the birthday
                        // to null.
                        if (birthday.value != null) TextButton(onClick = { birthday.value = null }) { Text("Quitar") }
                    }
                }
            }
            // Custom record fields; none until they have loaded
            val fields = (loaded.state as? Load.Ok<List<ClientField>>)?.value ?: emptyList()
            SectionLabel("Ficha")
            VCard(contentPadding = PaddingValues(16.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (field in fields) {
                        // Values are keyed by field.id and the !! throws if a loaded field has
                        // none. A field with no entry yet shows as empty, and the first keystroke
                        // adds its entry.
                        OutlinedTextField(
                            value = map[field.id!!].orEmpty(),
                            onValueChange = { map[field.id!!] = it },
                            label = { Text(field.label) },
                            modifier = Modifier.fillMaxWidth(), singleLine = false
                        )
                    }
                    // The settings hint also shows while fields are loading or have failed to
                    // load, because fields is empty then.
                    OutlinedTextField(
                        notes.value, { notes.value = it },
                        label = { Text("Notas adicionales") },
                        supportingText = {
                            Text(if (fields.isEmpty()) "Puede definir campos propios en Ajustes → Campos de la ficha" else "Preferencias y detalles")
                        }, modifier = Modifier.fillMaxWidth(), minLines = 3
                    )
                }
            }

            // The error sits at the end of the scrolling content, so on a long form it may be out
            // of view.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        BottomActions {
            clientFormScreenActions(scope, client, api, onDone, saving, name, error, map, phone, birthday, notes, this)
        }
    }
}
