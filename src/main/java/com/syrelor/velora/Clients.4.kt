package com.syrelor.velora

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.ClientField
import com.syrelor.velora.shared.ClientStats
import java.time.LocalDate

@Composable
fun ClientDetailScreen(
    session: Session,
    clientId: String,
    onBack: () -> Unit,
    onEdit: (Client) -> Unit
) {
    val context: Context = LocalContext.current
    // Keyed on clientId, so a new id restarts the load from Loading. A change of session alone
    // does not reload.
    val loaded = produceState<Loaded<Pair<ClientStats, List<ClientField>>>>(Loading, clientId) {
        value = loadedClientDetail(session, clientId)
    }.value
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = detailBar(onBack)
    ) { pad ->
        Box(
            modifier = Modifier.padding(pad),
            contentAlignment = Alignment.TopStart
        ) { LoadBox(loaded, "la ficha") { (stats, fields) ->
            val client = stats.client
            Column(modifier = Modifier.fillMaxSize()) {
                // weight(1f) gives the scrolling part only the height left over, which keeps
                // BottomActions fixed below it.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    VCard(padding = PaddingValues(16.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Avatar(client.name, size = 64.dp)
                            Column(Modifier.weight(1f)) {
                                Text(
                                    client.name,
                                    style = MaterialTheme.typography.headlineSmall.copy(fontFamily = serif)
                                )
                                client.phone?.let { phone ->
                                    Text(
                                        phone,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // LocalDate.parse accepts only ISO dates such as "2024-03-09". Any
                                // other stored format throws during composition.
                                client.birthday?.let { birthday ->
                                    Text(
                                        "Cumpleaños: ${LocalDate.parse(birthday).long()}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                        // Call and WhatsApp need a number, so the whole action row is left out
                        // when phone is null.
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
                    VCard(padding = PaddingValues(16.dp)) { statsCard(session, stats) }

                    // Only custom fields that hold a value are listed.
                    val filled = fields.filter { !client.custom[it.id].isNullOrBlank() }
                    // The section appears when any custom field is filled or notes is non-null.
                    // Notes are checked for null only, so an empty notes string still shows the
                    // section.
                    if (filled.isNotEmpty() || client.notes != null) {
                        SectionLabel("Ficha")
                        VCard {
                            // A divider goes before every entry except the first, so none leads
                            // the card.
                            filled.forEachIndexed { i, f ->
                                if (i > 0) ItemDivider()
                                // The filter above guarantees this value is non-blank.
                                Item(f.label, client.custom[f.id])
                            }
                            client.notes?.let { notes ->
                                if (filled.isNotEmpty()) ItemDivider()
                                Item("Notas", notes)
                            }
                        }
                    }
                }

                BottomActions {
                    PrimaryButton(
                        "Editar datos",
                        { onEdit(client) },
                        Modifier.weight(1f)
                    )
                }
            }
        } }
    }
}
