/*
 * Builds the client screens with Compose: a searchable list with inactivity filter chips, a detail
 * card with spending stats and custom record fields, a create/edit form, and an import of phone
 * contacts. Screens fetch data through Api.call with GET paths such as /clients and
 * /client-fields. They move between each other only through the open/navigate callbacks, which
 * take a Screen value. The list and form screens own their state as MutableState and pass it down
 * to their content functions and buttons. Device contacts are read from the contacts provider once
 * READ_CONTACTS is granted, deduplicated by normalized phone number, and imported in a coroutine.
 */
package com.syrelor.velora

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.syrelor.velora.shared.Client
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.ui.platform.LocalContext
import com.syrelor.velora.shared.ClientField
import com.syrelor.velora.shared.ClientStats
import kotlinx.serialization.serializer
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.produceState
import java.time.LocalDate
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextField
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.East
import androidx.compose.ui.unit.sp
import com.syrelor.velora.shared.InactiveClient
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Send
import android.Manifest
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.Checkbox

/**
 * Entry screen for the client list. The floating button always leads to a blank form, while the
 * content chooses between the full list and the inactive list from the selected chip.
 */
@Composable
fun ClientsScreen(api: Api, open: (Screen) -> Unit) {
    val session = LocalSession.current
    // Reloaded whenever the api instance changes
    val clients = rememberLoad(api) { api.call<List<Client>>("GET", "/clients") }
    // Plain remember keeps the search text across recompositions but loses it when the activity is
    // recreated. After a rotation the chip choice below comes back, but the search box is empty.
    val query = remember{ mutableStateOf("") }
    // Survives configuration changes and activity recreation through saved instance state, unlike
    // query above, and starts as null.
    val inactive = rememberSaveable { mutableStateOf<Int?>(value = null) }
    // The content lambda receives the Scaffold's inner padding, and clientsScreenContent applies
    // it to its outer Column so the content respects the Scaffold's insets.
    Scaffold(
        floatingActionButton = { clientsFab(open, session) },
        content = { pad -> clientsScreenContent(session, api, open, clients, inactive, query, pad) }
    )
}

@Composable
private fun clientsFab(open: (Screen) -> Unit, session: Session) {
    // onClick is remembered per open callback, so the same lambda instance is reused across
    // recompositions. Screen.ClientForm(null) asks for an empty form, unlike openClientForm, which
    // passes the client to edit.
    ExtendedFloatingActionButton(
        text = { Text("Nuevo ${session.client}") },
        icon = { Icon(Icons.Default.Add, null) },
        onClick = remember(open) { { open(Screen.ClientForm(null)) } },
        shape = Radius.container,
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary
    )
}

@Composable
private fun clientsScreenContent(
    session: Session,
    api: Api,
    navigate: (Screen) -> Unit,
    clients: Loaded<List<Client>>,
    inactive: MutableState<Int?>,
    query: MutableState<String>,
    p: PaddingValues,
) {
    // El título y los textos usan el nombre que el negocio da a sus clientes.
    Column(Modifier.padding(p)) {
        // «Contactos» abre la importación de contactos, no el formulario.
        ScreenTitle(cap(session.clients), trailing = { TextButton({ navigate(Screen.ContactsImport) }) { Text("Contactos", style = MaterialTheme.typography.labelMedium) } })

        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(inactive.value == null, { inactive.value = null }, { Text("Todos") })
            // Only 30, 45 and 60 days are offered. Picking 45 stores 45 in inactive, and
            // InactiveList then sends it as the days query parameter.
            listOf(30, 45, 60).forEach { d ->
                FilterChip(inactive.value == d, { inactive.value = d }, { Text("Sin visita $d días") })
            }
        }

        // Reading inactive.value here makes this Column recompose whenever a chip changes.
        val filter = inactive.value
        // With a day filter set, the inactive list replaces the searchable list entirely, so
        // neither the search box nor the counter is shown.
        if (filter != null) {
            InactiveList(api, filter, navigate)
            return@Column
        }
        // LoadBox receives a name for the data being loaded, and its lambda receives the loaded
        // list as all.
        LoadBox(clients, what = "los " + session.clients) { all ->
            if (all.isEmpty()) {
                EmptyState(
                    title = "Aún no hay " + session.clients,
                    message = "Registre a sus ${session.clients} para agendarles y llevar su historial.",
                    icon = Icons.Filled.Face,
                    actionLabel = "Agregar " + session.client,
                    onAction = { navigate(Screen.ClientForm(null)) },
                )
                return@LoadBox
            }
            // Filtra por nombre o teléfono.
            var q by query
            // The needle is trimmed and lowercased with MX, and names are lowercased the same way,
            // so ' ANA ' matches 'Mariana'. Phones are compared as stored, so the needle '55'
            // matches '5512345678'. A null phone counts as empty and never matches a non-empty
            // needle. An empty needle short-circuits and shows every client.
            val needle = q.trim().lowercase(MX)
            val shown = all.filter { c ->
                needle.isEmpty() || c.name.lowercase(MX).contains(needle) || (c.phone ?: "").contains(needle)
            }
            // The bottom padding adds 88 dp to the usual 16, so the last rows can scroll above the
            // area covered by the floating action button.
            Column(
                Modifier.verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, bottom = 16.dp + 88.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // onValueChange writes query.value directly. q is only a delegated view of the
                // same state, so both see every keystroke.
                OutlinedTextField(
                    value = q, onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Buscar por nombre o teléfono") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true,
                    shape = Radius.container,
                )
                // The counter compares matches with the full list, e.g. '3 de 40' while searching
                // and '40 de 40' with an empty box.
                Text(
                    "${shown.size} de ${all.size}",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp),
                )
                // With no matches, the search box and counter stay on screen so the text can be
                // edited, and the message quotes the untrimmed query.
                if (shown.isEmpty()) {
                    Text(
                        "Nadie coincide con «$q».",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                    return@Column
                }
                // UNA tarjeta, no tarjeta por fila.
                VCard {
                    // Rows share one card, with a divider before every row except the first.
                    // Tapping a row opens the detail screen by the client's id.
                    shown.forEachIndexed { i, c ->
                    if (i > 0) ItemDivider()
                    Item(
                        title = c.name,
                        subtitle = c.phone,
                        onClick = { navigate(Screen.ClientDetail(c.id!!)) },
                        leading = { Avatar(c.name) },
                    )
                }
                    }
            }
        }
    }
}

/**
 * Detail screen for one client. Both requests run inside one suspend lambda, so the content
 * receives their results together as a single Pair.
 */
@Composable
fun ClientDetailScreen(api: Api, id: String, open: (Screen) -> Unit, close: () -> Unit) {
    val session = LocalSession.current
    // Loads the client's stats first, then the shared client field definitions.
    val data = remember(api, id) {
        suspend {
            api.call("GET", "/clients/$id", null, serializer<ClientStats>()) to
                api.call("GET", "/client-fields", null, serializer<List<ClientField>>())
        }
    }
    val loaded = rememberLoad(id, data)
    val context = LocalContext.current
    SubScreen(cap(session.client), close) { pad ->
        ClientDetailContent(loaded, context, session, open, pad)
    }
}

@Composable
private fun ClientDetailContent(
    loaded: Loaded<Pair<ClientStats, List<ClientField>>>,
    context: Context,
    session: Session,
    open: (Screen) -> Unit,
    pad: PaddingValues
) {
    // LoadBox handles the state of 'la ficha' until the pair is ready, then destructures it into
    // stats and fields.
    Box(
        modifier = Modifier.padding(pad),
        contentAlignment = Alignment.TopStart
    ) { LoadBox(loaded, "la ficha") { (stats, fields) ->
        val client = stats.client
        // The outer Column fills the screen. The scrolling part takes the remaining height with
        // weight(1f), and BottomActions stays pinned below it.
        Column(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                VCard(contentPadding = PaddingValues(16.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Avatar(client.name, size = 64.dp)
                        Column(Modifier.weight(1f)) {
                            Text(
                                client.name,
                                style = MaterialTheme.typography.headlineSmall.copy(fontFamily = Serif)
                            )
                            client.phone?.let { phone ->
                                Text(
                                    phone,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // birthday is stored as text and parsed with LocalDate.parse. That
                            // call expects ISO-8601 (for example 1990-04-12) and throws
                            // DateTimeParseException on any other format.
                            client.birthday?.let { birthday ->
                                Text(
                                    "Cumpleaños: ${long(LocalDate.parse(birthday))}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                    // The call and WhatsApp buttons appear only when a phone is stored. The
                    // WhatsApp button opens with an empty message text.
                    client.phone?.let { phone ->
                        Row(
                            modifier = Modifier.padding(top = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            SecondaryButton(
                                "Llamar",
                                { dial(context, phone) },
                                Modifier.weight(1f)
                            )
                            SecondaryButton(
                                "WhatsApp",
                                { sendWhatsApp(context, phone, "") },
                                Modifier.weight(1f)
                            )
                        }
                    }
                }
                VCard(contentPadding = PaddingValues(16.dp)) { clientDetailStats(session, stats) }

                // Only custom fields that hold a value are listed.
                val filled = fields.filter { !client.custom[it.id].isNullOrBlank() }
                // The Ficha section appears when at least one custom field is filled or notes is
                // non-null. A field holding only spaces counts as empty and is not listed.
                if (filled.isNotEmpty() || client.notes != null) {
                    SectionLabel("Ficha")
                    VCard {
                        // Notes come last and get a divider only when custom fields precede them,
                        // which keeps the rule of no divider above the first row.
                        filled.forEachIndexed { i, f ->
                            if (i > 0) ItemDivider()
                            Item(f.label, client.custom[f.id])
                        }
                        client.notes?.let { notes ->
                            if (filled.isNotEmpty()) ItemDivider()
                            Item("Notas", notes)
                        }
                    }
                }
            }

            // BottomActions sits outside the scrolling column, so the edit button stays visible
            // however long the record is.
            BottomActions {
                PrimaryButton(
                    "Editar datos",
                    { openClientForm(open, client) },
                    Modifier.weight(1f)
                )
            }
        }
    } }
}

// Statistics card content of the client detail view: three equally weighted
// stat columns followed by the done/cancelled appointment counts.
@Composable
fun ColumnScope.clientDetailStats(session: Session, stats: ClientStats) {
    // money turns each of the three cent amounts into the text that is shown.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Stat("Total", money(stats.totalCents), Modifier.weight(1f))
        Stat("30 días", money(stats.last30DaysCents), Modifier.weight(1f))
        Stat("Ticket medio", money(stats.avgTicketCents), Modifier.weight(1f))
    }
    // Both counts come straight from stats. Only the appointment word comes from the session,
    // capitalized.
    Text(
        "${cap(session.appointments)} realizadas: ${stats.doneCount} · Canceladas: ${stats.cancelledCount}",
        Modifier.padding(top = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Passing the client instead of null makes ClientFormScreen title the screen as an edit and seed
 * every field from that client.
 */
fun openClientForm(navigate: (Screen) -> Unit, client: Client) {
    navigate(Screen.ClientForm(client))
}

/**
 * The value sits above its label, in the serif face at medium weight. The caller's modifier
 * carries the weight that sizes the column.
 */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    Column(modifier) {
        Text(
            value,
            style = MaterialTheme.typography.titleMedium.copy(fontFamily = Serif),
            fontWeight = FontWeight.Medium,
        )
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * All state here is created with remember and no keys, so it is seeded from existing only on first
 * composition and then owned by this screen. A different existing passed later does not reset the
 * fields.
 */
@Composable
fun ClientFormScreen(api: Api, existing: Client?, close: () -> Unit) {
    val session = LocalSession.current
    val fields = rememberLoad { api.call<List<ClientField>>("GET", "/client-fields") }
    // Custom field values, seeded from the client being edited.
    val custom = remember { mutableStateMapOf<String, String>().apply { putAll(existing?.custom ?: emptyMap()) } }
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val phone = remember { mutableStateOf(existing?.phone ?: "") }
    // The stored birthday text is parsed as ISO-8601 into a LocalDate. It is null when creating a
    // client or when none is recorded.
    val birthday = remember { mutableStateOf(existing?.birthday?.let { LocalDate.parse(it) }) }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    // Set by the birthday picker field and cleared by both dialog callbacks below.
    val showDatePicker = remember { mutableStateOf(false) }
    // Message of the last failed save; null when there is none.
    val error = remember { mutableStateOf<String?>(null) }
    // The save button sets this before launching its coroutine, and the button stays disabled
    // while it is true.
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The title depends only on whether existing is null.
    SubScreen(if (existing == null) "Nuevo ${session.client}" else "Editar ${session.client}", close) { pad ->
        clientFormScreenContent(fields, name, phone, birthday, showDatePicker, custom, notes, error, scope, existing, api, close, saving, pad)
    }
    // The dialog is drawn outside SubScreen. Its first callback only closes it; the second stores
    // the picked date and then closes it.
    if (showDatePicker.value) {
        DateDialog(birthday.value, { showDatePicker.value = false }, { birthday.value = it; showDatePicker.value = false })
    }
}

// Content of the client form screen: the contact and record fields, the
// error line and the bottom actions.
@Composable
internal fun clientFormScreenContent(
    loaded: Loaded<List<ClientField>>,
    name: MutableState<String>,
    phone: MutableState<String>,
    birthday: MutableState<LocalDate?>,
    pickerOpen: MutableState<Boolean>,
    custom: SnapshotStateMap<String, String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    client: Client?,
    api: Api,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    pad: PaddingValues
) {
    // imePadding keeps the bottom actions above the on-screen keyboard, while the inner column
    // takes the remaining height and scrolls.
    Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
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
                    // The phone is kept exactly as typed. The supporting text only advises the
                    // format.
                    OutlinedTextField(
                        phone.value, { phone.value = it },
                        label = { Text("Teléfono") },
                        supportingText = { Text("Con prefijo de país, sin espacios") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(), singleLine = true
                    )
                    // 'Quitar' appears only while a date is set. It resets the date to null, which
                    // the picker field then shows as 'Sin registrar'.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PickerField("Cumpleaños (opcional)", birthday.value?.let { long(it) } ?: "Sin registrar", Modifier.weight(1f)) { pickerOpen.value = true }
                        if (birthday.value != null) TextButton(onClick = { birthday.value = null }) { Text("Quitar") }
                    }
                }
            }
            // Custom record fields; none until they have loaded
            val fields = (loaded.state as? Load.Ok<List<ClientField>>)?.value ?: emptyList()
            SectionLabel("Ficha")
            VCard(contentPadding = PaddingValues(16.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // One text field per definition, keyed by field.id in custom. Typing writes
                    // straight into the snapshot map. Seeded entries whose id has no definition
                    // stay in the map but get no field.
                    for (field in fields) {
                        OutlinedTextField(
                            value = custom[field.id!!].orEmpty(),
                            onValueChange = { custom[field.id!!] = it },
                            label = { Text(field.label) },
                            modifier = Modifier.fillMaxWidth(), singleLine = false
                        )
                    }
                    // The hint depends on fields. With no definitions, or none loaded yet, it
                    // points to the settings where fields are defined.
                    OutlinedTextField(
                        notes.value, { notes.value = it },
                        label = { Text("Notas adicionales") },
                        supportingText = {
                            Text(if (fields.isEmpty()) "Puede definir campos propios en Ajustes → Campos de la ficha" else "Preferencias y detalles")
                        }, modifier = Modifier.fillMaxWidth(), minLines = 3
                    )
                }
            }
        }
        // BottomActions receives the message of the last failed save, null when there is none,
        // together with the save button.
        BottomActions(error.value) {
            clientFormScreenBottomAction(scope, client, api, onDone, saving, name, error, custom, phone, birthday, notes)
        }
    }
}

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
    custom: SnapshotStateMap<String, String>,
    phone: MutableState<String>,
    birthday: MutableState<LocalDate?>,
    notes: MutableState<String>,
) {
    // saving is set and error cleared before the coroutine starts. The button therefore turns into
    // a disabled 'Guardando…' at once, and a retry starts without the old message.
    // clientFormSaveAction receives every field, both states and onDone. The button is enabled
    // only with a non-blank name, so a name of '  ' keeps it disabled.
    PrimaryButton(
        text = if (saving.value) "Guardando…" else "Guardar",
        onClick = {
            saving.value = true
            error.value = null
            scope.launch { clientFormSaveAction(custom, client, api, onDone, name, phone, birthday, notes, error, saving) }
        },
        modifier = Modifier.weight(1f),
        enabled = !saving.value && name.value.isNotBlank()
    )
}

/**
 * rememberLoad is keyed on days, so each chip value gets its own request to /clients/inactive with
 * that days value.
 */
@Composable
private fun InactiveList(api: Api, days: Int, open: (Screen) -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val state = rememberLoad(days) {
        api.call("GET", "/clients/inactive?days=$days", null, serializer<List<InactiveClient>>())
    }
    LoadBox(state, "los ${session.clients} inactivos") { inactive ->
        InactiveListContent(days, session, open, context, inactive)
    }
}

@Composable
private fun InactiveListContent(
    days: Int,
    s: Session,
    onNavigate: (Screen) -> Unit,
    context: Context,
    list: List<InactiveClient>,
) {
    if (list.isEmpty()) {
        EmptyState(
            "Nadie lleva más de $days días sin visitarle",
            "Aquí aparecen ${s.clients} con visitas realizadas y sin ${s.appointment} próxima."
        )
    } else {
        // The 104 dp bottom padding lets the last card scroll clear of ClientsScreen's floating
        // button, which stays on screen over this list too.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 104.dp)
        ) {
            // The singular word is used only for exactly one client (1 uses s.client, 2 or more
            // use s.clients). An empty list never reaches here.
            Text(
                "${list.size} ${if (list.size == 1) s.client else s.clients}",
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            VCard {
                // daysSince is shown as received, and tapping a row opens the detail screen by the
                // client's id.
                list.forEachIndexed { i, item ->
                    if (i > 0) ItemDivider()
                    Item(
                        title = item.client.name,
                        subtitle = "Última visita hace ${item.daysSince} días",
                        onClick = { onNavigate(Screen.ClientDetail(item.client.id!!)) },
                        leading = { Avatar(item.client.name) },
                        trailing = {
                            // Only clients with a phone number get the WhatsApp reminder button
                            item.client.phone?.let { phone ->
                                TextButton(onClick = { sendWhatsAppReminder(context, phone, s, item) }) {
                                    Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text("WhatsApp")
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Builds the reminder text with returnMessage from the session and the client's name, then hands
 * it to sendWhatsApp with the stored phone.
 */
private fun sendWhatsAppReminder(context: Context, phone: String, s: Session, item: InactiveClient) {
    val message = returnMessage(s, item.client.name)
    sendWhatsApp(context, phone, message)
}

/**
 * Returns one PhoneContact per distinct normalized number, in case-insensitive name order.
 * READ_CONTACTS must already be granted, as ContactsImportScreen ensures, because the provider
 * rejects the query with a SecurityException otherwise.
 */
internal fun readContacts(context: Context): List<PhoneContact> {
    val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
    val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
    val result = LinkedHashMap<String, PhoneContact>()
    // COLLATE NOCASE sorts 'ana' and 'Ana' together. A null cursor leaves the result empty, and
    // use closes the cursor even when an exception is thrown.
    context.contentResolver.query(uri, projection, null, null, "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE")?.use { cursor ->
        while (cursor.moveToNext()) {
            // Columns 0 and 1 follow the projection order: name first, then number.
            val name = cursor.getString(0)?.trim().orEmpty()
            // Only digits survive, so '+1 (555) 010-2000' becomes '15550102000', 11 digits.
            val phone = cursor.getString(1)?.filter { it.isDigit() }.orEmpty()
            // 12-digit numbers starting with "52" carry the country code; keep the local 10 digits
            val normalized = if (phone.length == 12 && phone.startsWith("52")) phone.drop(2) else phone
            // A contact is kept when its name has at least one letter and the number has 8 to 15
            // digits; '521234567890' becomes '1234567890' and passes. putIfAbsent keeps the first
            // name seen for each number, which the sort makes the alphabetically first, and
            // LinkedHashMap preserves that order.
            if (name.any { it.isLetter() } && normalized.length in 8..15) result.putIfAbsent(normalized, PhoneContact(name, normalized))
        }
    }
    return result.values.toList()
}

/**
 * Holds all import state here and passes it to ContactsImportContent. Contacts are read only after
 * the permission is granted.
 */
@Composable
fun ContactsImportScreen(api: Api, close: () -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the current permission state. The launcher's result overwrites it, so a denial
    // leaves the contacts unread.
    val granted = remember { mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted.value = it }
    // Null means the contacts have not been read yet, which is distinct from an empty phone book.
    val loaded = remember { mutableStateOf<List<PhoneContact>?>(null) }
    // Selection is keyed by normalized phone, the same key readContacts deduplicates on.
    val selected = remember { mutableStateMapOf<String, Boolean>() }
    val query = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on granted, so the effect restarts when the permission flips to true and reads the
    // contacts on the IO dispatcher. While granted is false it does nothing.
    LaunchedEffect(granted.value) { if (granted.value) loaded.value = withContext(Dispatchers.IO, readContactsTask(context)) }
    SubScreen("Importar contactos", close) { padding ->
        ContactsImportContent(session, permission, selected, granted, loaded, query, message, scope, api, busy, padding)
    }
}

@Composable
fun ContactCheckbox(
    selected: SnapshotStateMap<String, Boolean>,
    contact: PhoneContact
) {
    // onCheckedChange = null makes the checkbox display-only, so toggling must come from the
    // element that contains it. A phone missing from the map counts as unchecked.
    Checkbox(checked = selected[contact.phone] == true, onCheckedChange = null)
}

@Composable
internal fun RowScope.ContactsImportButton(
    selectedCount: Int,
    scope: CoroutineScope,
    api: Api,
    importing: MutableState<Boolean>,
    selected: SnapshotStateMap<String, Boolean>,
    contacts: MutableState<List<PhoneContact>?>,
    status: MutableState<String?>
) {
    // importing is set before launching, so the button shows 'Importando…' and is disabled at
    // once. It is also enabled only when the caller's selectedCount is at least one.
    PrimaryButton(
        text = if (importing.value) "Importando…" else "Importar ($selectedCount)",
        onClick = {
            importing.value = true
            scope.launch { contactsImportAction(api, selected, contacts, importing, status) }
        },
        modifier = Modifier.weight(1f),
        enabled = !importing.value && selectedCount > 0
    )
}
