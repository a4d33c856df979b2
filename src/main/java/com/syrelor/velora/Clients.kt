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

@Composable
fun ClientsScreen(api: Api, open: (Screen) -> Unit) {
    var context = LocalSession.current
    // Reloaded whenever the api instance changes
    var loaded = rememberLoad { api.call<List<Client>>("GET", "/clients") }
    // Plain remember, so this resets to an empty string on configuration change.
    var state = remember{ mutableStateOf("") }
    // Survives configuration changes and activity recreation through saved instance state, unlike
    // state above, and starts as null.
    var idsOrNull = rememberSaveable { mutableStateOf<Int?>(value = null) }
    Scaffold(
        floatingActionButton = { clientsFab(open, context) },
        content = { pad -> clientsScreenContent(context, api, open, loaded, idsOrNull, state, pad) }
    )
}

@Composable
private fun clientsFab(open: (Screen) -> Unit, session: Session) {
    ExtendedFloatingActionButton(
        text = { Text("Nuevo ${getClient(session)}") },
        icon = { Icon(Icons.Default.Add, null) },
        onClick = remember(open) { { open(Screen.ClientForm(null)) } },
        shape = Radius.container,
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary
    )
}
