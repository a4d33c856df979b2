/*
 * Forms for creating appointments, blocked slots and waitlist entries, and the detail screen of an
 * existing appointment. New appointments and waitlist entries share ClientPickerForm. It loads
 * clients and services and provides the client picker and the Save button, while the caller adds
 * its own fields and a suspend submit. The caller owns the clientId, error and busy states, and
 * busy is set before submit is launched. AppointmentDetail keeps the shown appointment and the
 * products picked for sale in saveable state serialized as JSON through api.json. Every server
 * action there replaces the shown appointment with the server's reply. TimeField limits times to a
 * fixed list of quarter-hour slots.
 */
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.AppointmentStatus
import com.syrelor.velora.shared.Product
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer

/** Horas que se ofrecen al agendar o bloquear: de 06:00 a 22:00, cada 15 minutos. */
private val slots = (0L..64L).map { LocalTime.of(6, 0).plusMinutes(15 * it) }

/** Selector de hora; sin hora elegida muestra "Seleccione". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimeField(label: String, value: LocalTime?, modifier: Modifier = Modifier, onPick: (LocalTime) -> Unit) {
    // Whether the slot menu is open; the dropdown box's own expand requests write it.
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(open, { open = it }, modifier) {
        // The field is read-only and anchored as not editable, so tapping opens the menu instead
        // of the keyboard. An empty value lets the "Seleccione" placeholder show.
        OutlinedTextField(
            value?.toString() ?: "", {}, Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
            placeholder = ComposableSingletonsAgenda.selectPlaceholderText,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
            singleLine = true,
        )
        // Choosing a slot closes the menu and reports the time.
        ExposedDropdownMenu(open, { open = false }) {
            // The slots run 06:00, 06:15 … 22:00: 65 entries, since 06:00 plus 64 × 15 minutes is
            // 22:00. Times outside this list cannot be picked.
            slots.forEach { t -> DropdownMenuItem(text = { Text(t.toString()) }, onClick = { open = false; onPick(t) }) }
        }
    }
}

/** Cita nueva y lista de espera: clientes y servicios cargados, el cliente elegido o creado sobre [fields]. */
@Composable
private fun ClientPickerForm(
    api: Api,
    title: String,
    clientId: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    ready: Boolean,
    push: (Screen) -> Unit,
    close: () -> Unit,
    submit: suspend () -> Unit,
    fields: @Composable (FormData) -> Unit,
) {
    // session supplies the words used for client and appointment in the title and the picker
    // labels.
    val session = LocalSession.current
    val scope = rememberCoroutineScope()
    // Clients and services are loaded once when the form enters composition.
    val form = rememberLoad { FormData(api.call("GET", "/clients"), api.call("GET", "/services")) }
    SubScreen(title, close) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
            LoadBox(form, "los datos") { f ->
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    VCard(contentPadding = PaddingValues(16.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The chosen client's id goes straight into the caller's clientId
                            // state.
                            Picker(cap(session.client), f.clients, clientId.value, { it.id!! }, { it.name }) { clientId.value = it }
                            // Opens the client form on top of this one.
                            TextButton({ push(Screen.ClientForm(null)) }) { Text("Nuevo ${session.client}") }
                            // The caller's fields are drawn inside the same card and receive the
                            // loaded FormData.
                            fields(f)
                        }
                    }
                }
                // BottomActions shows the caller's current error next to the Save button.
                BottomActions(error.value) {
                    PrimaryButton(
                        if (busy.value) "Guardando…" else "Guardar",
                        {
                            // busy is set before launching, so the button is disabled at once and
                            // a second tap cannot submit twice; the last error is cleared.
                            busy.value = true; error.value = null
                            // submit runs in this composable's scope, so it is cancelled if the
                            // form leaves composition. submit is given busy and error by the
                            // caller and is expected to clear or set them.
                            scope.launch { submit() }
                        },
                        Modifier.weight(1f),
                        enabled = !busy.value && clientId.value != null && ready,
                    )
                }
            }
        }
    }
}

/** Nueva cita, o el detalle de una existente. */
@Composable
fun AppointmentFormScreen(api: Api, existing: Appointment?, day: LocalDate, push: (Screen) -> Unit, close: () -> Unit) {
    // An existing appointment shows the detail screen instead of the creation form.
    if (existing != null) return AppointmentDetail(api, existing, push, close)
    val session = LocalSession.current
    // The inputs use rememberSaveable so they survive recreation; error and busy use plain
    // remember and start over.
    val clientId = rememberSaveable { mutableStateOf<String?>(null) }
    val serviceId = rememberSaveable { mutableStateOf<String?>(null) }
    val date = rememberSaveable { mutableStateOf(day) }
    // New appointments default to 10:00, which is one of the offered slots.
    val time = rememberSaveable { mutableStateOf(LocalTime.of(10, 0)) }
    val notes = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }

    // ready is true only once a service is chosen, so Save needs both a client and a service.
    ClientPickerForm(api, "Nueva ${session.appointment}", clientId, error, busy, serviceId.value != null, push, close, {
        // close is wrapped in a lambda and handed to submitAppointment along with every input
        // state.
        submitAppointment(api, clientId, serviceId, date, time, notes, { close() }, error, busy)
    }) { f ->
        Picker("Servicio", f.services, serviceId.value, { it.id!! }, { "${it.name} · ${money(it.priceCents)}" }) {
            serviceId.value = it
        }
        // The day field opens the date dialog.
        PickerField("Día", long(date.value), Modifier.fillMaxWidth()) { picking = true }
        TimeField("Hora", time.value) { time.value = it }
        OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsAgenda.notesLabelText)
    }
    // A picked date replaces the stored one and closes the dialog; dismissing keeps the old date.
    if (picking) DateDialog(date.value, { picking = false }) { date.value = it; picking = false }
}

/** Detalle de una cita: estado, anticipo, confirmación, reseña y productos vendidos al cerrarla. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppointmentDetail(api: Api, existing: Appointment, push: (Screen) -> Unit, close: () -> Unit) {
    // Detail screen of an existing appointment, rebuilt from the last server reply.
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Saver stores the appointment as a JSON string through api.json and decodes it on
    // restore. existing only seeds the first value; later updates come from server replies.
    val a = rememberSaveable(saver = Saver({ api.json.encodeToString(it.value) }, { mutableStateOf(api.json.decodeFromString<Appointment>(it)) })) { mutableStateOf(existing) }
    // The products picked for sale are saved as a JSON list and restored as an observable state
    // list.
    val sold = rememberSaveable(saver = Saver({ api.json.encodeToString(it.toList()) }, { api.json.decodeFromString<List<Product>>(it).toMutableStateList() })) { mutableStateListOf<Product>() }
    var sheet by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // appt is the snapshot read in this composition; the handlers below use it, not a.value.
    val appt = a.value
    val phone = appt.clientPhone

    // Corre una llamada que devuelve la cita al día; un error queda a la vista.
    fun run(block: suspend () -> Appointment) {
        // busy disables every action button while a call runs, and the previous error is cleared.
        busy = true
        error = null
        scope.launch {
            try {
                // The returned appointment replaces the stored one, so the screen redraws with the
                // server's state.
                a.value = block()
            } catch (e: ApiException) {
                // An ApiException message becomes the visible error; the appointment stays
                // unchanged.
                error = e.message
            } finally {
                // busy is reset on both success and failure.
                busy = false
            }
        }
    }

    // Al cerrarla como realizada, primero se suman los productos vendidos.
    fun setStatus(status: AppointmentStatus) = run {
        // Marking done with products picked first POSTs them, and the reply, with its updated
        // totals, becomes the base for the status change. For any other status, or with no
        // products, the current snapshot is the base.
        val current = if (status == AppointmentStatus.DONE && sold.isNotEmpty()) {
            api.call("POST", "/appointments/${appt.id}/products", api.json.encodeToString(sold.toList()), serializer<Appointment>())
        } else appt
        // Picked products are cleared before the PUT, including when the status is not DONE.
        sold.clear()
        // Sends the full appointment with the new status; run stores the reply as the shown
        // appointment.
        api.call("PUT", "/appointments/${appt.id}", api.json.encodeToString(current.copy(status = status)), serializer<Appointment>())
    }

    SubScreen(cap(session.appointment), close) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                VCard {
                    // Tapping the client opens that client's detail.
                    Item(appt.clientName.orEmpty(), phone, onClick = { push(Screen.ClientDetail(appt.clientId)) })
                    ItemDivider()
                    // The price appears only when priceCents is not null.
                    Item(
                        appt.serviceName.orEmpty(),
                        "${cap(long(dayOf(appt.startsAt)))} · ${localTime(appt.startsAt)}",
                        trailing = { appt.priceCents?.let { Text(money(it), style = MaterialTheme.typography.bodyLarge.copy(fontFamily = Serif)) } },
                    )
                    ItemDivider()
                    Item("Estado", trailing = { StatusText(appt.status) })
                    // The products-sold row appears only when productsCents is above zero.
                    if (appt.productsCents > 0) {
                        ItemDivider()
                        Item("Productos vendidos", trailing = { Text(money(appt.productsCents)) })
                    }
                }
                appt.notes?.let {
                    VCard(contentPadding = PaddingValues(16.dp)) {
                        ComposableSingletonsAgenda.notesHeaderText()
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The deposit card appears only when a deposit exists; the mark-paid button shows
                // only while it is unpaid.
                if (appt.depositCents > 0) {
                    VCard {
                        Item(
                            "Anticipo de ${money(appt.depositCents)}",
                            if (appt.depositPaid) "Pagado" else "Pendiente",
                            trailing = {
                                if (!appt.depositPaid) TextButton({ run { MarkDepositPaidAction(api, a)() } }, enabled = !busy) { Text("Marcar pagado") }
                            },
                        )
                    }
                }
                // Confirmation messages are offered only for booked appointments with a phone.
                if (phone != null && appt.status == AppointmentStatus.BOOKED) {
                    SectionLabel("Enviar confirmación")
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton({ sendWhatsApp(context, phone, confirmMessage(session, appt)) }, Modifier.weight(1f), content = ComposableSingletonsAgenda.whatsAppButtonText)
                        OutlinedButton({ sendSms(context, phone, confirmMessage(session, appt)) }, Modifier.weight(1f), content = ComposableSingletonsAgenda.smsButtonText)
                    }
                }
                // The review request appears only once the appointment is done and not yet
                // reviewed.
                if (phone != null && appt.status == AppointmentStatus.DONE && !appt.reviewed) {
                    SecondaryButton("Pedir reseña por WhatsApp", { sendWhatsApp(context, phone, reviewMessage(session, appt)) }, Modifier.fillMaxWidth())
                }
                // Los productos se eligen antes de marcarla realizada y se suman al cerrarla.
                if (appt.status == AppointmentStatus.BOOKED) {
                    // Products can be picked only while the appointment is booked; they are sent
                    // when it is marked done.
                    SectionLabel("Productos vendidos")
                    VCard {
                        sold.forEachIndexed { i, p ->
                            if (i > 0) ItemDivider()
                            // removeAt uses the index from this composition, which matches the row
                            // drawn.
                            Item(p.name, money(p.priceCents), trailing = { TextButton({ sold.removeAt(i) }, content = ComposableSingletonsAgenda.removeButtonText) })
                        }
                        // Opens the product sheet.
                        TextButton({ sheet = true }, Modifier.padding(horizontal = 8.dp)) {
                            ComposableSingletonsAgenda.addIcon()
                            ComposableSingletonsAgenda.addProductText()
                        }
                    }
                }
                // Shows the last failed call's message under the content.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            // The status buttons exist only while the appointment is booked, so after any change
            // the server's new status removes them.
            if (appt.status == AppointmentStatus.BOOKED) BottomActions {
                PrimaryButton("Realizada", { setStatus(AppointmentStatus.DONE) }, Modifier.weight(1f), enabled = !busy)
                SecondaryButton("No asistió", { setStatus(AppointmentStatus.NO_SHOW) }, Modifier.weight(1f), enabled = !busy)
                SecondaryButton("Cancelar", { setStatus(AppointmentStatus.CANCELLED) }, Modifier.weight(1f), enabled = !busy, danger = true)
            }
        }
    }

    // Products load each time the sheet opens. Each tap appends a product, so the same product can
    // be added more than once.
    if (sheet) ModalBottomSheet({ sheet = false }, shape = Radius.page) {
        val products = rememberLoad { api.call<List<Product>>("GET", "/products") }
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            SectionLabel("Productos")
            LoadBox(products, "los productos") { list ->
                Column {
                    list.forEach { p ->
                        Item(p.name, money(p.priceCents), trailing = { TextButton({ sold.add(p) }, content = ComposableSingletonsAgenda.addButtonText) })
                    }
                    // Closes the sheet; the picked products stay in sold.
                    TextButton({ sheet = false }, Modifier.fillMaxWidth(), content = ComposableSingletonsAgenda.closeSheetButtonText)
                }
            }
        }
    }
}

/**
 * Form for blocking a time range on one day. Its inputs use plain remember, so they are lost on
 * recreation.
 */
@Composable
fun BlockFormScreen(api: Api, day: LocalDate, close: () -> Unit) {
    var date by remember { mutableStateOf(day) }
    // Start and end begin unset, which keeps Save disabled until both are chosen.
    var start by remember { mutableStateOf<LocalTime?>(null) }
    var end by remember { mutableStateOf<LocalTime?>(null) }
    val reason = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    SubScreen("Bloquear horario", close) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                VCard(contentPadding = PaddingValues(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The day field opens the date dialog.
                        PickerField("Día", long(date), Modifier.fillMaxWidth()) { picking = true }
                        TimeField("Desde", start) { start = it }
                        TimeField("Hasta", end) { end = it }
                        OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsAgenda.reasonLabelText, singleLine = true)
                    }
                }
                // Shows the error that submitBlock sets through the shared state.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            BottomActions {
                PrimaryButton(
                    if (busy.value) "Guardando…" else "Guardar",
                    {
                        // busy is set before launching so the button disables at once; the last
                        // error is cleared.
                        busy.value = true; error.value = null
                        // Save is enabled only when both times are set, so the assertions hold
                        // here. The date and each time are joined into zoned date-times in zone.
                        scope.launch { submitBlock(api, date.atTime(start!!).atZone(zone), date.atTime(end!!).atZone(zone), close, reason, error, busy) }
                    },
                    Modifier.weight(1f),
                    enabled = !busy.value && start != null && end != null,
                )
            }
        }
    }
    // A picked date replaces the stored one and closes the dialog.
    if (picking) DateDialog(date, { picking = false }) { date = it; picking = false }
}

/**
 * Form for adding a client to the waitlist for a day, with an optional service and note.
 */
@Composable
fun WaitlistFormScreen(api: Api, day: LocalDate, push: (Screen) -> Unit, close: () -> Unit) {
    val clientId = rememberSaveable { mutableStateOf<String?>(null) }
    val serviceId = rememberSaveable { mutableStateOf<String?>(null) }
    val date = rememberSaveable { mutableStateOf(day) }
    val note = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }

    // ready is always true, so only a client is required; the service may stay null.
    ClientPickerForm(api, "Lista de espera", clientId, error, busy, true, push, close, {
        // close is passed unwrapped to submitWaitlistEntry along with every input state.
        submitWaitlistEntry(api, clientId, serviceId, date, note, close, error, busy)
    }) { f ->
        Picker("Servicio (opcional)", f.services, serviceId.value, { it.id!! }, { it.name }) { serviceId.value = it }
        // The day defaults to the day the agenda was showing.
        PickerField("Día", long(date.value), Modifier.fillMaxWidth()) { picking = true }
        // The note is free text with its own label and placeholder.
        OutlinedTextField(
            note.value, { note.value = it }, Modifier.fillMaxWidth(),
            label = ComposableSingletonsAgenda.noteLabelText,
            placeholder = ComposableSingletonsAgenda.notePlaceholderText,
        )
    }
    // A picked date replaces the stored one and closes the dialog.
    if (picking) DateDialog(date.value, { picking = false }) { date.value = it; picking = false }
}
