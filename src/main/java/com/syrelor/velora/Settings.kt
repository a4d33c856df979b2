package com.syrelor.velora

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syrelor.velora.shared.BusinessType
import com.syrelor.velora.shared.ClientField
import com.syrelor.velora.shared.DEFAULT_CONFIRM_TEMPLATE
import com.syrelor.velora.shared.DEFAULT_DEPOSIT_TEMPLATE
import com.syrelor.velora.shared.DEFAULT_RETURN_TEMPLATE
import com.syrelor.velora.shared.DEFAULT_REVIEW_TEMPLATE
import com.syrelor.velora.shared.Master
import com.syrelor.velora.shared.MasterSettings
import com.syrelor.velora.shared.PaymentInfo
import com.syrelor.velora.shared.Review
import com.syrelor.velora.shared.WorkDay
import com.syrelor.velora.shared.isHexColor
import com.syrelor.velora.shared.isValidCard
import com.syrelor.velora.shared.isValidClabe
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.TextStyle
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer

/** Guarda la configuración del negocio con [change] aplicado y recarga la sesión. */
suspend fun saveSettings(api: Api, session: Session, change: (MasterSettings) -> MasterSettings) {
    val m = session.master
    val settings = change(
        MasterSettings(
            businessName = m.businessName, brandColor = m.brandColor, businessType = m.businessType,
            blocksEnabled = m.blocksEnabled, confirmTemplate = m.confirmTemplate, payment = m.payment,
            depositTemplate = m.depositTemplate, dailyLimit = m.dailyLimit, returnTemplate = m.returnTemplate,
            onlineBooking = m.onlineBooking, reviewTemplate = m.reviewTemplate,
        ),
    )
    api.call("PUT", "/me/settings", api.json.encodeToString(serializer<MasterSettings>(), settings), serializer<Master>())
    session.refresh()
}

private fun SettingsPage.title() = when (this) {
    SettingsPage.Business -> "Negocio"
    SettingsPage.Payment -> "Datos de pago"
    SettingsPage.Messages -> "Mensajes"
    SettingsPage.Hours -> "Horario"
    SettingsPage.Fields -> "Campos de la ficha"
    SettingsPage.BookingPage -> "Página de reservas"
    SettingsPage.Reviews -> "Opiniones"
}

// --- Pestaña Ajustes ---

@Composable
fun SettingsScreen(api: Api, onLogout: () -> Unit, push: (Screen) -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    var mode by remember { mutableStateOf(Reminders.mode(context)) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        ScreenTitle("Ajustes")
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            VCard {
                SettingsPage.entries.forEachIndexed { index, page ->
                    if (index > 0) ItemDivider()
                    Item(
                        page.title(),
                        subtitle = if (page == SettingsPage.Business) session.master.displayName else null,
                        onClick = { push(Screen.Settings(page)) },
                    )
                }
            }
            SectionLabel("Recordatorios")
            VCard(contentPadding = PaddingValues(16.dp)) {
                Picker("Avisar de cada ${session.appointment}", ReminderMode.entries, mode.name, { it.name }, { it.label }) {
                    mode = ReminderMode.valueOf(it)
                    Reminders.setMode(context, mode)
                }
            }
            SectionLabel("Aplicación")
            VCard(contentPadding = PaddingValues(16.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { UpdateSection(api) }
            }
            SecondaryButton("Cerrar sesión", onLogout, Modifier.fillMaxWidth().padding(top = 8.dp), danger = true)
        }
    }
}

@Composable
fun SettingsPageScreen(api: Api, page: SettingsPage, close: () -> Unit) {
    when (page) {
        SettingsPage.Business -> BusinessPage(api, close)
        SettingsPage.Payment -> PaymentPage(api, close)
        SettingsPage.Messages -> MessagesPage(api, close)
        SettingsPage.Hours -> HoursPage(api, close)
        SettingsPage.Fields -> FieldsPage(api, close)
        SettingsPage.BookingPage -> BookingPage(api, close)
        SettingsPage.Reviews -> ReviewsPage(api, close)
    }
}

/** Formulario de una página: campos arriba y "Guardar" al pie, que cierra al guardar bien. */
@Composable
private fun SettingsForm(
    page: SettingsPage,
    close: () -> Unit,
    valid: Boolean,
    save: suspend () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    SubScreen(page.title(), close) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
            error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            BottomActions {
                PrimaryButton(
                    if (busy.value) "Guardando…" else "Guardar",
                    {
                        busy.value = true; error.value = null
                        scope.launch { saveSettingsForm(save, close, error, busy) }
                    },
                    Modifier.weight(1f),
                    enabled = !busy.value && valid,
                )
            }
        }
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, error: String? = null, number: Boolean = false) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        singleLine = true,
    )
}

/** Fila con interruptor; el interruptor se anuncia con el mismo texto. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Item(label, trailing = { Switch(checked, onChange, Modifier.semantics { contentDescription = label }) })
}

// --- Negocio ---

@Composable
private fun BusinessPage(api: Api, close: () -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(session.master.businessName.orEmpty()) }
    var type by remember { mutableStateOf(session.master.businessType) }
    var color by remember { mutableStateOf(session.master.brandColor.orEmpty()) }
    var blocks by remember { mutableStateOf(session.master.blocksEnabled) }
    val logoError = remember { mutableStateOf<String?>(null) }
    val uploading = remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploading.value = true; logoError.value = null
            scope.launch { uploadLogo(context, uri, api, session, logoError, uploading) }
        }
    }
    val colorOk = color.isBlank() || isHexColor(color)
    SettingsForm(SettingsPage.Business, close, colorOk, {
        saveSettings(api, session) {
            it.copy(businessName = name.trim().ifBlank { null }, brandColor = color.trim().ifBlank { null }, businessType = type, blocksEnabled = blocks)
        }
    }) {
        VCard(contentPadding = PaddingValues(16.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Field("Nombre del negocio", name, { name = it.take(100) })
                Picker("Giro", BusinessType.entries, type.name, { it.name }, { it.label }) { type = BusinessType.valueOf(it) }
                Field("Color de marca", color, { color = it.trim() }, if (colorOk) null else "Use el formato #RRGGBB, por ejemplo #2E7D32.")
            }
        }
        VCard { SwitchRow("Bloqueos de horario", blocks) { blocks = it } }
        SectionLabel("Logo")
        VCard(contentPadding = PaddingValues(16.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Logo(api, session.master, 96.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    SecondaryButton(if (uploading.value) "Subiendo…" else "Elegir logo", { pick.launch("image/*") }, enabled = !uploading.value)
                    if (session.master.logoVersion != 0) {
                        SecondaryButton("Quitar logo", { scope.launch { deleteLogo(api, session) } }, danger = true)
                    }
                }
                logoError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

// --- Datos de pago ---

@Composable
private fun PaymentPage(api: Api, close: () -> Unit) {
    val session = LocalSession.current
    val p = session.master.payment
    var bank by remember { mutableStateOf(p.bankName.orEmpty()) }
    var holder by remember { mutableStateOf(p.accountHolder.orEmpty()) }
    var clabe by remember { mutableStateOf(p.clabe.orEmpty()) }
    var card by remember { mutableStateOf(p.cardNumber.orEmpty()) }
    var account by remember { mutableStateOf(p.accountNumber.orEmpty()) }
    val clabeOk = clabe.isEmpty() || isValidClabe(clabe)
    val cardOk = card.isEmpty() || isValidCard(card)
    val info = PaymentInfo(
        bankName = bank.trim().ifBlank { null },
        accountHolder = holder.trim().ifBlank { null },
        accountNumber = account.trim().ifBlank { null },
        cardNumber = card.ifBlank { null },
        clabe = clabe.ifBlank { null },
    )
    SettingsForm(SettingsPage.Payment, close, clabeOk && cardOk, { saveSettings(api, session) { it.copy(payment = info) } }) {
        VCard(contentPadding = PaddingValues(16.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Field("Banco", bank, { bank = it })
                Field("Titular", holder, { holder = it })
                Field("CLABE", clabe, { clabe = it.filter(Char::isDigit) }, if (clabeOk) null else "CLABE no válida: revise sus 18 dígitos.", number = true)
                Field("Tarjeta", card, { card = it.filter(Char::isDigit) }, if (cardOk) null else "Número de tarjeta no válido.", number = true)
                Field("Cuenta", account, { account = it }, number = true)
            }
        }
    }
}

// --- Mensajes ---

/** Variables de la confirmación y del anticipo. */
private const val VARIABLES = "{cliente}, {servicio}, {negocio}, {cita}, {fecha}, {hora}, {enlace}"

@Composable
private fun MessagesPage(api: Api, close: () -> Unit) {
    val session = LocalSession.current
    var confirm by remember { mutableStateOf(session.master.confirmTemplate) }
    var deposit by remember { mutableStateOf(session.master.depositTemplate) }
    var back by remember { mutableStateOf(session.master.returnTemplate) }
    var review by remember { mutableStateOf(session.master.reviewTemplate) }
    SettingsForm(SettingsPage.Messages, close, true, {
        // Una plantilla vacía vuelve al texto de siempre.
        saveSettings(api, session) {
            it.copy(
                confirmTemplate = confirm.ifBlank { DEFAULT_CONFIRM_TEMPLATE },
                depositTemplate = deposit.ifBlank { DEFAULT_DEPOSIT_TEMPLATE },
                returnTemplate = back.ifBlank { DEFAULT_RETURN_TEMPLATE },
                reviewTemplate = review.ifBlank { DEFAULT_REVIEW_TEMPLATE },
            )
        }
    }) {
        VCard(contentPadding = PaddingValues(16.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(confirm, { confirm = it }, Modifier.fillMaxWidth(), label = { Text("Confirmación") }, supportingText = { Text(VARIABLES) })
                OutlinedTextField(deposit, { deposit = it }, Modifier.fillMaxWidth(), label = { Text("Anticipo") }, supportingText = { Text("$VARIABLES, {anticipo}, {datos_pago}") })
                OutlinedTextField(back, { back = it }, Modifier.fillMaxWidth(), label = { Text("Invitación a volver") }, supportingText = { Text("{cliente}, {negocio}, {cita}, {enlace}") })
                OutlinedTextField(review, { review = it }, Modifier.fillMaxWidth(), label = { Text("Petición de reseña") }, supportingText = { Text("{cliente}, {servicio}, {negocio}, {cita}, {enlace}") })
            }
        }
    }
}

// --- Horario ---

@Composable
private fun HoursPage(api: Api, close: () -> Unit) {
    val load = rememberLoad { api.call<List<WorkDay>>("GET", "/work-days") }
    val session = LocalSession.current
    LoadBox(load, "el horario") { days ->
        val rows = remember(days) {
            (1..7).map { w ->
                val d = days.firstOrNull { it.weekday == w }
                DayRow(
                    weekday = w,
                    on = d != null,
                    start = d?.let { LocalTime.parse(it.start) } ?: LocalTime.of(9, 0),
                    end = d?.let { LocalTime.parse(it.end) } ?: LocalTime.of(18, 0),
                    breakOn = d?.breakStart != null,
                    breakStart = d?.breakStart?.let(LocalTime::parse) ?: LocalTime.of(14, 0),
                    breakEnd = d?.breakEnd?.let(LocalTime::parse) ?: LocalTime.of(15, 0),
                )
            }.toMutableStateList()
        }
        var limit by remember { mutableStateOf(session.master.dailyLimit?.toString().orEmpty()) }
        SettingsForm(SettingsPage.Hours, close, true, { saveHours(api, rows, limit.toIntOrNull(), session) }) {
            VCard {
                rows.forEachIndexed { i, row ->
                    if (i > 0) ItemDivider()
                    val day = cap(DayOfWeek.of(row.weekday).getDisplayName(TextStyle.FULL, MX))
                    SwitchRow(day, row.on) { rows[i] = row.copy(on = it) }
                    if (row.on) Column(
                        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TimeField("Abre", row.start, Modifier.weight(1f)) { rows[i] = row.copy(start = it) }
                            TimeField("Cierra", row.end, Modifier.weight(1f)) { rows[i] = row.copy(end = it) }
                        }
                        SwitchRow("Descanso del ${day.lowercase(MX)}", row.breakOn) { rows[i] = row.copy(breakOn = it) }
                        if (row.breakOn) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TimeField("Desde", row.breakStart, Modifier.weight(1f)) { rows[i] = row.copy(breakStart = it) }
                            TimeField("Hasta", row.breakEnd, Modifier.weight(1f)) { rows[i] = row.copy(breakEnd = it) }
                        }
                    }
                }
            }
            VCard(contentPadding = PaddingValues(16.dp)) {
                Field("Máximo de ${session.appointments} por día", limit, { limit = it.filter(Char::isDigit) }, number = true)
                Text("Vacío: sin tope.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

// --- Campos de la ficha ---

@Composable
private fun FieldsPage(api: Api, close: () -> Unit) {
    val load = rememberLoad { api.call<List<ClientField>>("GET", "/client-fields") }
    val scope = rememberCoroutineScope()
    val label = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    SubScreen(SettingsPage.Fields.title(), close) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            LoadBox(load, "los campos") { loaded ->
                val fields = remember(loaded) { loaded.toMutableStateList() }
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "Datos extra de la ficha de cada ${LocalSession.current.client} (alergias, tipo de piel…).",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (fields.isNotEmpty()) VCard {
                        fields.forEachIndexed { index, f ->
                            if (index > 0) ItemDivider()
                            Item(f.label) {
                                IconButton({ error.value = null; scope.launch { deleteClientField(api, f, fields, error) } }) {
                                    Icon(Icons.Filled.Delete, "Quitar ${f.label}")
                                }
                            }
                        }
                    }
                    VCard(contentPadding = PaddingValues(16.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Field("Nuevo campo", label.value, { label.value = it.take(60) })
                            PrimaryButton(
                                "Agregar",
                                { error.value = null; scope.launch { addClientField(fields, api, label, error) } },
                                Modifier.fillMaxWidth(),
                                enabled = label.value.isNotBlank(),
                            )
                        }
                    }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}

// --- Página de reservas ---

@Composable
private fun BookingPage(api: Api, close: () -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    var on by remember(session.master.onlineBooking) { mutableStateOf(session.master.onlineBooking) }
    val url = bookingUrl(session.master.slug)
    SubScreen(SettingsPage.BookingPage.title(), close) { pad ->
        Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            VCard {
                SwitchRow("Reservas en línea", on) {
                    on = it; error.value = null
                    scope.launch { saveOnlineBooking(api, session, it, error) }
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            VCard { Item("Enlace de reservas", subtitle = url) }
            PrimaryButton(
                "Compartir enlace",
                {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                    open(context, Intent.createChooser(send, "Compartir enlace"))
                },
                Modifier.fillMaxWidth(),
            )
        }
    }
}

// --- Opiniones ---

@Composable
private fun ReviewsPage(api: Api, close: () -> Unit) {
    val load = rememberLoad { api.call<List<Review>>("GET", "/reviews") }
    val scope = rememberCoroutineScope()
    SubScreen(SettingsPage.Reviews.title(), close) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            LoadBox(load, "las opiniones") { loaded ->
                val reviews = remember(loaded) { loaded.toMutableStateList() }
                if (reviews.isEmpty()) EmptyState(
                    "Aún no hay opiniones",
                    "Cuando sus ${LocalSession.current.clients} dejen su opinión con el enlace de reseña, aparecerán aquí.",
                )
                else Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    VCard {
                        reviews.forEachIndexed { i, r ->
                            if (i > 0) ItemDivider()
                            val who = r.clientName ?: "Anónimo"
                            Item("★".repeat(r.rating) + " · $who", subtitle = r.comment, caption = r.serviceName) {
                                Switch(
                                    r.published,
                                    { published ->
                                        reviews[i] = r.copy(published = published)
                                        scope.launch { publishReview(api, r, published, reviews, i) }
                                    },
                                    Modifier.semantics { contentDescription = "Publicar la opinión de $who" },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
