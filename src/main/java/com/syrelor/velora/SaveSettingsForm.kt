package com.syrelor.velora

import androidx.compose.runtime.MutableState

/** Guarda el formulario de configuración y cierra solo si tuvo éxito; muestra el error si falla. */
internal suspend fun saveSettingsForm(save: suspend () -> Unit, close: () -> Unit, error: MutableState<String?>, busy: MutableState<Boolean>) {
    // Only ApiException is shown to the user; other errors propagate, but busy is still cleared.
    try {
        save()
        close() // solo al guardar bien
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
