package com.syrelor.velora

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.syrelor.velora.shared.ClientField
import com.syrelor.velora.shared.ClientStats
import kotlinx.serialization.serializer

@Composable
fun ClientDetailScreen(api: Api, id: String, open: (Screen) -> Unit, close: () -> Unit) {
    val session = LocalSession.current
    // Loads the client's stats first, then the shared client field definitions.
    val data = remember(api, id) {
        // Remembered per api and id so recomposition reuses this loader; the two requests run one
        // after another, not concurrently.
        suspend {
            api.call("GET", "/clients/$id", null, serializer<ClientStats>()) to
                api.call("GET", "/client-fields", null, serializer<List<ClientField>>())
        }
    }
    val loaded = rememberLoad(arrayOf<Any?>(id), data)
    // Composition locals can only be read in composable scope, so the context is captured here.
    val context = LocalContext.current
    SubScreen(cap(session.client), close) { pad ->
        ClientDetailContent(loaded, context, session, open, pad)
    }
}
