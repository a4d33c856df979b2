package com.syrelor.velora

import android.content.Context

/**
 * Servicios que arrancan en cada sesión válida: registro del push y recordatorios.
 */
suspend fun registerSessionServices(context: Context, api: Api) {
    // Reminders are scheduled after push registration; an exception from registerPush skips them.
    registerPush(context, api)
    Reminders.schedule(context)
}
