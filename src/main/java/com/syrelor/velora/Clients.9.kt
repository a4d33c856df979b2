package com.syrelor.velora

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrelor.velora.shared.InactiveClient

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
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 104.dp)
        ) {
            // The list is never empty here, so one client gets the singular noun and two or more
            // get the plural, such as "3" followed by s.clients.
            Text(
                "${list.size} ${if (list.size == 1) s.client else s.clients}",
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            VCard {
                // The divider goes before every item except the first, so it only ever appears
                // between rows.
                list.forEachIndexed { i, item ->
                    if (i > 0) ItemDivider()
                    // Every listed client must have an id, because the tap handler asserts it with
                    // !! and throws on a null id.
                    Item(
                        headline = item.client.name,
                        supporting = "Última visita hace ${item.daysSince} días",
                        onClick = { onNavigate(Screen.ClientDetail(item.client.id!!)) },
                        leading = { Avatar(item.client.name) },
                        trailing = {
                            // Only clients with a phone number get the WhatsApp reminder button
                            item.client.phone?.let { phone ->
                                TextButton(onClick = { sendWhatsAppReminder(context, phone, s, item) }) {
                                    // The icon has no content description because the "WhatsApp"
                                    // text beside it already labels the button.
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
 * The message text comes from the session with the client's name filled in. The phone number is
 * passed on unchanged.
 */
private fun sendWhatsAppReminder(context: Context, phone: String, s: Session, item: InactiveClient) {
    val message = s.returnMessage(item.client.name)
    sendWhatsApp(context, phone, message)
}
