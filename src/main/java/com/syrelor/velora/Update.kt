/*
 * Two composables show update state that lives in the shared Updater object: a top banner and a
 * settings section with a manual check. The banner runs one silent check, calls Updater.resume on
 * every resume, and draws nothing until Updater.release is set. Its button starts download and
 * install in the composition's coroutine scope, and a non-null Updater.progress disables the
 * button and shows a bar. The section starts checks by hand and picks its status text from
 * release, checkedNone and its own checking flag.
 */
package com.syrelor.velora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch

/** Aviso superior de actualización: estado, descarga e instalación. */
@Composable
fun UpdateBanner(api: Api) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Comprobación silenciosa, una sola vez por estado guardado.
    var checked by rememberSaveable { mutableStateOf(false) }
    // The flag is set only after check returns, so a check cancelled by leaving composition leaves
    // it false and the next composition checks again; a completed check survives recreation
    // through the saved flag.
    LaunchedEffect(Unit) {
        if (!checked) {
            Updater.check(api)
            checked = true
        }
    }
    // Avisa al actualizador en cada reanudación.
    LifecycleResumeEffect(Unit) {
        Updater.resume(context)
        // The API requires this callback; it is empty because resume sets up nothing that needs
        // undoing.
        onPauseOrDispose {}
    }
    // Both effects are declared before this return, so they still run while no release is known.
    val release = Updater.release ?: return
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primaryContainer) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Nueva versión ${release.versionName} disponible",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    release.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                // The progress value drives both the button and the bar: a progress of 0.4
                // disables the button, shows "Descargando…" and fills the bar to 40%.
                val busy = Updater.progress != null
                // The download runs in the composition's scope, so removing the banner cancels it.
                Button(onClick = { scope.launch { Updater.downloadAndInstall(context, release) } }, enabled = !busy) {
                    Text(if (busy) "Descargando…" else "Actualizar")
                }
            }
            Updater.progress?.let { p ->
                LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
            }
            Updater.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Sección de versión: el usuario lanza la comprobación a mano. */
@Composable
fun UpdateSection(api: Api) {
    val scope = rememberCoroutineScope()
    // Plain remember: recreation cancels a running check, so the flag must not survive it.
    var checking by remember { mutableStateOf(false) }
    Text("Versión ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleMedium)
    // A found release wins over every other message; "latest version" shows only after a check
    // found nothing and while no new check is running.
    if (Updater.release != null) {
        Text(
            "Hay una versión nueva; use el aviso de arriba para actualizar.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else if (Updater.checkedNone && !checking) {
        Text("Tiene la versión más reciente.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Updater.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    OutlinedButton(
        onClick = {
            checking = true
            scope.launch {
                Updater.check(api)
                checking = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !checking,
    ) { Text(if (checking) "Buscando…" else "Buscar actualizaciones") }
}
