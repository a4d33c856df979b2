/*
 * Shows the service catalog above the product list and edits one service at a time. ServicesScreen
 * loads the services through Api and pushes a ServiceForm screen for a new or tapped service.
 * ServiceFormScreen keeps each field as remembered text state and parses and validates it on every
 * recomposition. It hands the parsed values and the raw states to saveService or deleteService.
 * Both requests go through the form's local run helper, which marks the form busy, closes the
 * screen on success and shows an ApiException message otherwise.
 */
package com.syrelor.velora

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.syrelor.velora.shared.Service
import com.syrelor.velora.shared.isHexColor

import kotlinx.coroutines.launch
import kotlinx.serialization.serializer
import java.util.Locale

/** Guarda un servicio (alta si no hay existente, edición si lo hay). */
private suspend fun saveService(
    priceCents: Long?,
    durationMinutes: Int?,
    depositCents: Long?,
    existing: Service?,
    api: Api,
    name: MutableState<String>,
    color: MutableState<String>,
    onlineDraft: MutableState<Boolean>,
    categoryDraft: MutableState<String>,
    descriptionDraft: MutableState<String>,
    bufferDraft: MutableState<String>,
) {
    // Builds the body from the current field states. Name, category and description are trimmed,
    // and blank optional text becomes null. A buffer that isn't an integer is sent as 0, and a
    // missing deposit as 0 cents. The !! on price and duration rely on Save being enabled only
    // when both have parsed.
    val body = Service(
        name = name.value.trim(),
        priceCents = priceCents!!,
        durationMin = durationMinutes!!,
        color = color.value,
        visibleOnline = onlineDraft.value,
        category = categoryDraft.value.trim().ifBlank { null },
        description = descriptionDraft.value.trim().ifBlank { null },
        bufferMin = bufferDraft.value.toIntOrNull() ?: 0,
        depositCents = depositCents ?: 0,
    )
    // A null existing service means creation with POST; otherwise PUT replaces the service at its
    // id. The decoded reply isn't used: the form only needs the call to finish without throwing.
    if (existing == null) {
        api.call("POST", "/services", api.json.encodeToString(serializer<Service>(), body), serializer<Service>())
    } else {
        api.call("PUT", "/services/${existing.id}", api.json.encodeToString(serializer<Service>(), body), serializer<Service>())
    }
}

/** Borra un servicio. */
private suspend fun deleteService(api: Api, existing: Service) {
    api.delete("/services/${existing.id}")
}

// --- Catálogo: servicios y, debajo, productos ---

@Composable
fun ServicesScreen(api: Api, push: (Screen) -> Unit) {
    // The GET for the service list goes through rememberLoad, and LoadBox below unwraps its result
    // into the services list.
    val load = rememberLoad { api.call("GET", "/services", null, serializer<List<Service>>()) }
    Column {
        ScreenTitle("Catálogo")
        CatalogHeader("Servicios", "Nuevo servicio") { push(Screen.ServiceForm(null)) }
        // Both this box and the products box take weight 1f, so services and products split the
        // height left under the headers equally, and the services scroll inside their half.
        Box(Modifier.weight(1f)) {
            LoadBox(load, "los servicios") { services ->
                if (services.isEmpty()) EmptyState(
                    "Aún no hay servicios",
                    "Registre lo que ofrece con su duración y precio para agendarlo.",
                    actionLabel = "Agregar servicio",
                    onAction = { push(Screen.ServiceForm(null)) },
                )
                else Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                    VCard {
                        // A divider goes before every item except the first, so three services
                        // give two dividers. Tapping an item opens the form with that service to
                        // edit.
                        services.forEachIndexed { index, service ->
                            if (index > 0) ItemDivider()
                            Item(
                                service.name,
                                caption = "${service.durationMin} min",
                                onClick = { push(Screen.ServiceForm(service)) },
                                leading = { Swatch(service.color) },
                            ) {
                                Text(money(service.priceCents), style = MaterialTheme.typography.bodyLarge.copy(fontFamily = Serif))
                            }
                        }
                    }
                }
            }
        }
        CatalogHeader("Productos", "Nuevo producto") { push(Screen.ProductForm(null)) }
        Box(Modifier.weight(1f)) { ProductsList(api, push) }
    }
}

@Composable
private fun CatalogHeader(label: String, action: String, onClick: () -> Unit) {
    // The label takes all the width left by weight(1f), which pushes the add button to the end of
    // the row. The icon has no description because the button text already names the action.
    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(label, Modifier.weight(1f))
        TextButton(onClick) {
            Icon(Icons.Default.Add, null, Modifier.size(18.dp))
            Text(action, Modifier.padding(start = 4.dp))
        }
    }
}

/** Círculo con el color del servicio en la agenda; se lee como "Color #RRGGBB". */
@Composable
private fun Swatch(hex: String) {
    // Nothing is drawn unless the string is a valid hex color, so a half-typed value in the form
    // leaves the icon slot empty.
    if (isHexColor(hex)) Box(
        Modifier.size(16.dp).clip(CircleShape).background(hex.color())
            .semantics { contentDescription = "Color $hex" },
    )
}

@Composable
fun ServiceFormScreen(api: Api, existing: Service?, close: () -> Unit) {
    val session = LocalSession.current
    // Every field is remembered without keys, so values are copied from existing only when the
    // form first composes. These states stay MutableState objects because saveService reads them
    // when the save runs. Price, duration and deposit are plain delegated text because only their
    // parsed values are passed on.
    val name = remember { mutableStateOf(existing?.name ?: "") }
    // Cents are shown as a decimal with Locale.US, so the separator is a dot whatever the device
    // locale: 12550 becomes 125.50.
    var price by remember { mutableStateOf(existing?.let { "%.2f".format(Locale.US, it.priceCents / 100.0) } ?: "") }
    var duration by remember { mutableStateOf(existing?.durationMin?.toString() ?: "") }
    val color = remember { mutableStateOf(existing?.color ?: "#C0644A") }
    val online = remember { mutableStateOf(existing?.visibleOnline ?: true) }
    val category = remember { mutableStateOf(existing?.category ?: "") }
    val description = remember { mutableStateOf(existing?.description ?: "") }
    val buffer = remember { mutableStateOf(existing?.bufferMin?.toString() ?: "") }
    // A deposit of zero or less shows an empty field, which counts as no deposit: 0 gives blank
    // and 5000 gives 50.00.
    var deposit by remember { mutableStateOf(existing?.depositCents?.takeIf { it > 0 }?.let { "%.2f".format(Locale.US, it / 100.0) } ?: "") }
    var confirmDelete by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // These parses rerun on every recomposition from the current text, so valid and the field
    // errors follow each keystroke. Duration must be a positive integer: 45 passes, while 0 or -5
    // give null.
    val cents = parseMoney(price)
    val minutes = duration.toIntOrNull()?.takeIf { it > 0 }
    val depositCents = parseMoney(deposit)
    // Save needs a name, a parsed price, a positive duration, a hex color and either a blank
    // deposit or one that parses. Buffer, category and description never block saving.
    val valid = name.value.isNotBlank() && cents != null && minutes != null &&
        (deposit.isBlank() || depositCents != null) && isHexColor(color.value)

    // Sets busy, which switches the Save label and disables it. It clears the old error first so a
    // stale message doesn't linger. Success closes the screen, while an ApiException keeps it open
    // with the message. The finally block resets busy in both cases.
    fun run(block: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            try {
                block()
                close()
            } catch (e: ApiException) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    SubScreen(if (existing == null) "Nuevo servicio" else "Editar servicio", close) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                VCard(contentPadding = PaddingValues(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Input is cut to 100 characters as it's typed; category is kept to 60 and
                        // description to 500 the same way.
                        OutlinedTextField(
                            name.value, { name.value = it.take(100) }, Modifier.fillMaxWidth(),
                            label = { Text("Nombre") },
                            singleLine = true,
                        )
                        // An empty price shows no error yet; only text that parseMoney rejects
                        // does.
                        OutlinedTextField(
                            price, { price = it }, Modifier.fillMaxWidth(),
                            label = { Text("Precio") },
                            prefix = { Text("$") },
                            isError = price.isNotEmpty() && cents == null,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            duration, { duration = it }, Modifier.fillMaxWidth(),
                            label = { Text("Duración (min)") },
                            isError = duration.isNotEmpty() && minutes == null,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        // Spaces are trimmed while typing, so a pasted " #AABBCC" still validates.
                        OutlinedTextField(
                            color.value, { color.value = it.trim() }, Modifier.fillMaxWidth(),
                            label = { Text("Color") },
                            placeholder = { Text("#RRGGBB") },
                            leadingIcon = { Swatch(color.value) },
                            isError = !isHexColor(color.value),
                            singleLine = true,
                        )
                        // The whole row is the toggle target with Role.Switch. The Switch gets a
                        // null callback so that taps aren't handled twice.
                        Row(
                            Modifier.fillMaxWidth().toggleable(online.value, role = Role.Switch) { online.value = it },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Reserva en línea", Modifier.weight(1f))
                            Switch(online.value, null)
                        }
                    }
                }
                VCard(contentPadding = PaddingValues(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedTextField(
                            category.value, { category.value = it.take(60) }, Modifier.fillMaxWidth(),
                            label = { Text("Categoría (opcional)") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            description.value, { description.value = it.take(500) }, Modifier.fillMaxWidth(),
                            label = { Text("Descripción (opcional)") },
                            minLines = 2,
                        )
                        // Buffer has no error state, and saveService sends non-integer text as 0.
                        OutlinedTextField(
                            buffer.value, { buffer.value = it }, Modifier.fillMaxWidth(),
                            label = { Text("Descanso después (min)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            deposit, { deposit = it }, Modifier.fillMaxWidth(),
                            label = { Text("Anticipo (opcional)") },
                            prefix = { Text("$") },
                            isError = deposit.isNotBlank() && depositCents == null,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                    }
                }
                // Deleting is offered only when editing, and it opens the confirmation dialog
                // below rather than deleting at once.
                if (existing != null) {
                    SecondaryButton("Eliminar servicio", { confirmDelete = true }, Modifier.fillMaxWidth(), !busy, true)
                }
            }
            BottomActions(error) {
                // Save passes the values parsed above together with the raw states, and it stays
                // disabled while busy or invalid.
                PrimaryButton(
                    if (busy) "Guardando…" else "Guardar",
                    { run { saveService(cents, minutes, depositCents, existing, api, name, color, online, category, description, buffer) } },
                    Modifier.weight(1f),
                    enabled = !busy && valid,
                )
            }
        }
    }

    // The dialog appears only for an existing service. Confirm closes it before starting the
    // delete: success then leaves the form through run's close(), and a failure keeps the form
    // with the error. The body takes the business's word for appointments from the session.
    if (confirmDelete && existing != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    run { deleteService(api, existing) }
                }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancelar") }
            },
            title = { Text("¿Eliminar «${existing.name}»?") },
            text = { Text("Las ${session.appointments} ya agendadas lo conservan.") },
        )
    }
}
