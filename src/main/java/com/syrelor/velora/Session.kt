package com.syrelor.velora

import com.syrelor.velora.shared.Master

/** Sesión activa: el Master y cómo forzar una recarga. */
class Session(val master: Master, val refresh: () -> Unit)
