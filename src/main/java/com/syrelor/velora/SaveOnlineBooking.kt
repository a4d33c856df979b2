package com.syrelor.velora

import androidx.compose.runtime.MutableState

/** Activa/desactiva las reservas online y guarda el error si falla. */
internal suspend fun saveOnlineBooking(api: Api, session: Session, on: Boolean, error: MutableState<String?>) {
    // Any failure, not only ApiException, is stored, and its message may be null.
    runCatching { saveSettings(api, session) { it.copy(onlineBooking = on) } }
        .onFailure { error.value = it.message }
}
