package com.syrelor.velora

import android.content.Context
import android.content.SharedPreferences
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Lógica de los recordatorios: el modo elegido, la planificación de la
 * vigilancia en segundo plano y qué avisos ya salieron para no repetirlos.
 * El modo elegido se guarda en las preferencias del móvil.
 */
object Reminders {
    /** El modo guardado; DAY si aún no hay ninguno o no es válido. */
    fun mode(c: Context): ReminderMode = runCatching {
        // A missing value throws on !! and an unknown name throws in valueOf; both fall back to
        // DAY.
        ReminderMode.valueOf(prefs(c).getString("mode", null)!!)
    }.getOrDefault(ReminderMode.DAY)

    fun setMode(c: Context, m: ReminderMode) {
        prefs(c).edit().putString("mode", m.name).apply()
        schedule(c)
    }

    /**
     * Arranca (o mantiene) la vigilancia según el modo elegido. Con la
     * desactivada se cancela y no se molesta en absoluto. El planificador
     * del sistema corre cada 15 minutos y ya se repite solo.
     */
    fun schedule(c: Context) {
        val workManager = WorkManager.getInstance(c)
        if (mode(c) == ReminderMode.OFF) {
            workManager.cancelUniqueWork("recordatorios")
            return
        }
        // KEEP leaves an existing schedule untouched, so repeated calls do not restart its
        // 15-minute period.
        workManager.enqueueUniquePeriodicWork(
            "recordatorios",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ReminderWorker::class.java, 15, TimeUnit.MINUTES)
                .build(),
        )
    }

    // Avisos ya mostrados, para no repetirlos. Se recortan al guardar para
    // que el registro no crezca indefinidamente.

    // Each entry is "millis|key", so trimming drops the oldest; an entry without a time is oldest.
    fun seen(c: Context, key: String): Boolean =
        prefs(c).getStringSet("seen", emptySet())!!.any { it.substringAfter('|') == key }

    fun markSeen(c: Context, key: String) {
        val p = prefs(c)
        // At most the 299 latest earlier keys are kept plus the new one, 300 in total; the stored
        // set is copied rather than modified in place.
        val set = p.getStringSet("seen", emptySet())!!.sortedBy { it.substringBefore('|', "") }.takeLast(299).toMutableSet()
        set.add("${System.currentTimeMillis()}|$key")
        p.edit().putStringSet("seen", set.toSet()).apply()
    }

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("reminders", Context.MODE_PRIVATE)
}
