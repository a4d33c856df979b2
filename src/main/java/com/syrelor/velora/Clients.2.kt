package com.syrelor.velora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import com.syrelor.velora.shared.Client

@Composable
fun ClientsScreen(
    session: Session,
    api: Api,
    navigate: (Screen) -> Unit,
    oneShotScreen: OneShotScreen,
) {
    val clients = session.endpoint(api.clients(), listOf(session))
    val inactive = remember { mutableStateOf<Int?>(null) }
    // Kept at screen level, so the search text survives switching to an inactivity chip and back.
    val query = remember { mutableStateOf("") }

    // El título y los textos usan el nombre que el negocio da a sus clientes.
    Scaffold { p ->
        Column(Modifier.padding(p)) {
            // «Contactos» abre la importación de contactos, no el formulario.
            ScreenTitle(getClients(session).cap(), trailing = { TextButton({ navigate(Screen.ContactsImport) }) { Text("Contactos", style = MaterialTheme.typography.labelMedium) } })

            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FilterChip(inactive.value == null, { inactive.value = null }, { Text("Todos") })
                listOf(30, 45, 60).forEach { d ->
                    FilterChip(inactive.value == d, { inactive.value = d }, { Text("Sin visita $d días") })
                }
            }

            // While a day filter is set, the inactivity report replaces the full list and the
            // search box, and nothing below runs.
            val filter = inactive.value
            if (filter != null) {
                InactiveList(api, filter, navigate)
                return@Column
            }
            // "No clients at all" is handled here, separately from "no search matches" further
            // down.
            LoadBox(clients, what = "los " + getClients(session)) { all ->
                if (all.isEmpty()) {
                    EmptyState(
                        title = "Aún no hay " + getClients(session),
                        message = "Registre a sus ${getClients(session)} para agendarles y llevar su historial.",
                        icon = Icons.Filled.Face,
                        action = "Agregar " + getClient(session),
                        onAction = { navigate(Screen.ClientForm(null)) },
                    )
                    return@LoadBox
                }
                // Filtra por nombre o teléfono.
                var q by query
                // The needle is trimmed and lowercased with the same locale as the names, so "
                // ANA " matches "Mariana". Phones are compared as stored.
                val needle = q.trim().lowercase(MX)
                // An empty needle keeps every client.
                val shown = all.filter { c ->
                    needle.isEmpty() || c.name.lowercase(MX).contains(needle) || (c.phone ?: "").contains(needle)
                }
                // The bottom padding is 16 + 88 = 104 dp, so the last row can scroll clear of the
                // screen's bottom edge.
                Column(
                    Modifier.verticalScroll(rememberScrollState())
                        .padding(start = 16.dp, bottom = 16.dp + 88.dp, end = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    OutlinedTextField(
                        value = q, onValueChange = { query.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Buscar por nombre o teléfono") },
                        leadingIcon = { Icon(Icons.Filled.Search, null) },
                        singleLine = true,
                        shape = Radius.container,
                    )
                    // Shows matches over total, e.g. "3 de 10".
                    Text(
                        "${shown.size} de ${all.size}",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                    // The count stays visible above this message.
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
                        // A divider goes only between rows, never above the first one.
                        shown.forEachIndexed { i, c ->
                        if (i > 0) ItemDivider()
                        Item(
                            title = c.name,
                            subtitle = c.phone,
                            onClick = { navigate(Screen.ClientDetail(c.id)) },
                            leading = { Avatar(c.name) },
                        )
                    }
                        }
                }
            }
        }
    }
}

@Composable
private fun InactiveList(api: Api, days: Int, navigate: (Screen) -> Unit) {
    val data = session.info(api.insightsInactive(days), listOf(api, days))
    LoadBox(data, what = "el reporte") { body ->
        if (body.isEmpty()) {
            EmptyState(title = "Sin $days días sin visita", message = "Todos los " + getClients(session) + " han venido en el último periodo.", icon = Icons.Filled.Face)
            return@LoadBox
        }
        Column(
            Modifier.fillMaxSize().padding(start = 16.dp, bottom = 16.dp + 88.dp, top = 0.dp, end = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // If "count" is missing, "…" is shown instead of a number.
            Text(
                body["count"]?.jsonPrimitive?.int?.let { c -> "$c inactivos" } ?: "…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 8.dp),
            )
            // If "clients" is missing or is not an array, it is treated as an empty list.
            val list = (body["clients"] as? JsonArray) ?: JsonArray(emptyList())
            list.forEach { el ->
                val c = el.jsonObject
                // Entries without an id are skipped, since there is no detail screen to open for
                // them.
                val id = c["id"]?.jsonPrimitive?.int ?: return@forEach
                Item(
                    title = c["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    subtitle = "Última visita: " + (c["last_seen_at"]?.jsonPrimitive?.contentOrNull ?: "—"),
                    onClick = { navigate(Screen.ClientDetail(id)) },
                    leading = { Avatar(name = c["name"]?.jsonPrimitive?.contentOrNull.orEmpty(), size = 44.dp) },
                )
            }
        }
    }
}
