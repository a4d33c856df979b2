package com.syrelor.velora

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.AppointmentStatus
import com.syrelor.velora.shared.Master
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.serializer

/**
 * Vigila en segundo plano las citas de las próximas horas y, si toca
 * (según el modo elegido), avisa con el mensaje ya montado para
 * WhatsApp. Al tocar la acción del aviso se abre WhatsApp con el texto
 * puesto y solo queda pulsar enviar. Se marca como avisada para no repetir.
 */
class ReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val api = Api(context)
        // Without a session there is nothing to fetch; returning success keeps the periodic work
        // alive.
        if (api.token == null) return Result.success()

        val mode = Reminders.mode(context)
        if (mode.hoursBefore.isEmpty()) return Result.success()

        return try {
            val master: Master = api.call("GET", "/me", null, serializer<Master>())
            val now = Instant.now()
            val later = now.plus(Duration.ofHours(26)) // cobre hoy y mañana
            val appointments: List<Appointment> = api.call(
                "GET",
                "/appointments?from=$now&to=$later",
                null,
                serializer<List<Appointment>>(),
            )
            for (appointment in appointments) {
                if (appointment.status != AppointmentStatus.BOOKED) continue
                if (appointment.clientPhone == null) continue
                // Example: with thresholds 24 and 2 and the start 3 hours away, due is 24; at 1.5
                // hours away both are reached and due becomes 2.
                val start = Instant.parse(appointment.startsAt)
                // Aviso ya debido: de los umbrales alcanzados, el más cercano a la cita.
                val due = mode.hoursBefore
                    .filter { hours -> !start.minus(Duration.ofHours(hours.toLong())).isAfter(now) && start.isAfter(now) }
                    .minOrNull() ?: continue
                // One key per appointment and threshold, so each threshold notifies once and
                // reaching a closer one produces a new reminder.
                val key = "${appointment.id}-$due"
                if (Reminders.seen(context, key)) continue

                val message = confirmMessage(
                    Session(master) {},
                    appointment,
                )
                val link = waLink(appointment.clientPhone, message)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                val day = if (start
                        .atZone(zone).toLocalDate() == LocalDate.now()
                ) "hoy" else "mañana"
                val posted = showNotification(
                    context,
                    key.hashCode(),
                    "recordatorios",
                    "Recordatorio para ${appointment.clientName}",
                    "${appointment.serviceName} $day a las " +
                        "${localTime(appointment.startsAt)}. Toque para enviarlo.",
                    "Enviar WhatsApp" to intent,
                )
                // Solo se marca como avisado si la notificación se mostró
                // de verdad; si no, en la siguiente pasada se intentará de nuevo.
                if (posted) {
                    Reminders.markSeen(context, key)
                }
            }
            Result.success()
        } catch (error: ApiException) {
            // Status 0 asks WorkManager to retry with backoff; any other API error ends the run as
            // success, and the next periodic run tries again.
            if (error.status == 0) Result.retry() else Result.success()
        }
    }
}
