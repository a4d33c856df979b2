package com.syrelor.velora

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Recibe los pushes remotos de Citala: registra el token nuevo (onNewToken) y
 * muestra los mensajes recibidos en el canal de reservas.
 */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        registerPush(applicationContext, Api(applicationContext))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Pushes with the same appointmentId, or the same title when it is absent, get the same
        // notification id; with neither, the id is 0.
        val id = (data["appointmentId"] ?: data["title"])?.hashCode() ?: 0
        showNotification(
            applicationContext,
            id,
            "reservas",
            data["title"] ?: "Citala",
            data["body"].orEmpty()
        )
    }
}
