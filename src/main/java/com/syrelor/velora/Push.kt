package com.syrelor.velora

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.syrelor.velora.shared.DeviceRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer

private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

internal fun pushPrefs(context: Context) = context.getSharedPreferences("push", Context.MODE_PRIVATE)

/**
 * Da de alta este dispositivo para los pushes: pide el token a Firebase y lo envía al backend.
 * Un fallo de Firebase o del envío se ignora: la sesión sigue sin pushes.
 */
fun registerPush(context: Context, api: Api) {
    runCatching {
        // The manifest is not merged with Firebase's, so FirebaseInitProvider never runs.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            pushScope.launch {
                runCatching {
                    api.call("POST", "/devices", api.json.encodeToString(DeviceRequest(token)), serializer<Unit?>())
                    pushPrefs(context).edit().putString("token", token).apply()
                }
            }
        }
    }
}

/** Da de baja en el backend el último token registrado. Nunca lanza: el cierre de sesión espera a esto. */
suspend fun unregisterPush(context: Context, api: Api) {
    val prefs = pushPrefs(context)
    val token = prefs.getString("token", null) ?: return
    runCatching { api.delete("/devices/$token") }
    prefs.edit().remove("token").apply()
}
