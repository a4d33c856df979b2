package com.syrelor.velora

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.ClientField
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun ClientFormScreen(api: Api, existing: Client?, close: () -> Unit) {
    val session = LocalSession.current
    val fields = rememberLoad { api.call<List<ClientField>>("GET", "/client-fields") }
    // Custom field values, seeded from the client being edited.
    val custom = remember { mutableStateMapOf<String, String>().apply { putAll(existing?.custom ?: emptyMap()) } }
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var phone by remember { mutableStateOf(existing?.phone ?: "") }
    // LocalDate.parse reads ISO dates such as 1990-04-12 and throws on any other format.
    var birthday by remember { mutableStateOf(existing?.birthday?.let { LocalDate.parse(it) }) }
    var notes by remember { mutableStateOf(existing?.notes ?: "") }
    var showDatePicker by remember { mutableStateOf(false) }
    // Message of the last failed save; null when there is none.
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    SubScreen(if (existing == null) "Nuevo ${session.getClient()}" else "Editar ${session.getClient()}", close) {
        when (val f = fields) {
            is UiState.Loading -> Loading()
            is UiState.Error -> Empty(f.message)
            is UiState.Ok -> {
                // Built-in fields follow the visibility set in the client fields.
                val byKey = f.value
                    .filter { "primary" in it.tags }
                    .associateBy { it.fieldKey }
                // Only an explicit false hides a field; a key missing from the primary fields, or
                // a null visible, still shows it.
                fun isVis(k: String) = byKey[k]?.visible != false
                if (isVis("name")) {
                    nameField(name) { name = it }
                    Spacer(Modifier.height(10.dp))
                }
                if (isVis("phone")) {
                    phoneField(phone) { phone = it }
                    Spacer(Modifier.height(10.dp))
                }
                if (isVis("birthday")) {
                    dateField(byKey["birthday"]?.label.orEmpty(), birthday?.toString() ?: "", onClick = { showDatePicker = true })
                    Spacer(Modifier.height(10.dp))
                }
                if (isVis("notes")) {
                    notesField(notes) { notes = it }
                    Spacer(Modifier.height(10.dp))
                }
                // Custom fields of the "client" scope, edited as free text.
                val all = f.value
                all.filter { "client" in it.tags }.sortedBy { it.adminLabel }.forEach { field ->
                    if ("primary" in field.tags) return@forEach
                    val fieldKey = field.fieldKey
                    val multiline = field.isMemo
                    TextField(custom[fieldKey] ?: "", { custom[fieldKey] = it }, Modifier.fillMaxWidth(), label = { Text(field.label) },
                        singleLine = !multiline, minLines = if (multiline) field.lines.coerceAtLeast(2) else 1,
                        shape = MaterialTheme.shapes.large, colors = fieldColors())
                    Spacer(Modifier.height(10.dp))
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(10.dp))
                }
                PrimaryButton(if (saving) "Guardando..." else "Guardar ${session.getClient()}", !saving) {
                    scope.launch {
                        saving = true
                        error = null
                        try {
                            // The screen closes only when the save reports true; a false result
                            // leaves it open with no message.
                            if (onSaveCustomer(existing, name, phone, birthday, notes, custom, api)) close()
                        } catch (e: Exception) {
                            // An exception without a message leaves error null, so nothing is
                            // shown.
                            error = e.message
                        }
                        // Runs after success and failure alike, so the button is enabled again for
                        // another attempt.
                        saving = false
                    }
                }
            }
        }
    }
    if (showDatePicker) {
        // Dismissing keeps the current birthday; only a picked date replaces it.
        DateDialog(birthday, { showDatePicker = false }, { birthday = it; showDatePicker = false })
    }
}
