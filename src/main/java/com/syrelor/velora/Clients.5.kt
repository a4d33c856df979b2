package com.syrelor.velora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.ClientStats

// Statistics card content of the client detail view: three equally weighted
// stat columns followed by the done/cancelled appointment counts.
@Composable
fun ColumnScope.clientDetailStats(session: Session, stats: ClientStats) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Modifier.weight exists only in the Row's scope, so each Stat receives it from here;
        // equal weights of 1f split the row width into three equal columns.
        Stat("Total", money(stats.totalCents), Modifier.weight(1f))
        Stat("30 días", money(stats.last30DaysCents), Modifier.weight(1f))
        Stat("Ticket medio", money(stats.avgTicketCents), Modifier.weight(1f))
    }
    Text(
        "${getAppointments(session).cap()} realizadas: ${stats.doneCount} · Canceladas: ${stats.cancelledCount}",
        Modifier.padding(top = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

fun openClientForm(navigate: (Screen) -> Unit, client: Client) {
    navigate(Screen.ClientForm(client))
}

@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    // The caller's modifier goes on the outer Column so the weight sizes the whole stat.
    Column(modifier) {
        // The value sits above its label and is styled larger, in the serif family.
        Text(
            value,
            style = MaterialTheme.typography.titleMedium.copy(fontFamily = serif),
            fontWeight = FontWeight.Medium,
        )
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
