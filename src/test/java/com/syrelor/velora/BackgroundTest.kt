/*
 * Exercises background work under Robolectric: the reminder worker run directly, incoming push
 * messages, the update download and install flow, the manual update check across a rotation, and
 * the one-time notification permission request. Each test seeds data through the shared server and
 * API helpers inherited from AppTest. It then inspects the shadow notification manager or the
 * shadow application's queue of started activities. Tests that repoint the `api.url` system
 * property restore it to `server.url` in a finally block, so later steps and tests reach the
 * shared server again.
 */
package com.syrelor.velora

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.Master
import com.syrelor.velora.shared.Service
import com.syrelor.velora.stub.ApkRelease
import com.syrelor.velora.stub.StubServer
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 25b-28: reminder worker, push, app update, notification permission. */
class BackgroundTest : AppTest() {
    private val app get() = context as Application
    /**
     * A getter rather than a stored list, so each read sees every notification posted so far, and
     * counts can be compared before and after a worker run.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun init() {
        // Must run before any `WorkManager.getInstance(context)` call, such as the one in push(),
        // so that call returns the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    /**
     * Builds the worker directly and calls doWork on the test thread, skipping scheduling and
     * constraints, so each call is exactly one run whose Result can be asserted.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<ReminderWorker>(context).build().doWork() }

    @Test
    fun reminderWorker() {
        // Keeps the server-side account so the trial end can be moved into the past later in the
        // same test.
        val account = server.accounts.getValue(signUp().master.id)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val client = post("/clients", Client(name = "Luis", phone = "5512345678"))
        val service = post("/services", Service(name = "Corte", priceCents = 20000, durationMin = 30))
        // 23 hours ahead falls inside the day-ahead window of DAY mode, whose seen key ends in
        // "-24" below; truncating to the minute makes the ISO string carry no seconds.
        val at = Instant.now().plus(Duration.ofHours(23)).truncatedTo(ChronoUnit.MINUTES).toString()
        val booked = post("/appointments", Appointment(clientId = client.id!!, serviceId = service.id!!, startsAt = at))
        Reminders.setMode(context, ReminderMode.DAY)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(1, notifications.size)
        val n = notifications[0]
        assertEquals("recordatorios", n.channelId)
        assertEquals("Recordatorio para Luis", n.extras.getString("android.title"))
        val master = runBlocking { api.call<Master>("GET", "/me") }
        // The notification's tap intent is a WhatsApp link whose text is the confirmation message
        // for this booking, built from `/me` and the booked appointment filled in with the client
        // and service names.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(waLink("5512345678", confirmMessage(Session(master) {}, booked.copy(clientName = "Luis", clientPhone = "5512345678", serviceName = "Corte"))), intent.data.toString())
        // A second run over the same data must not post again, so an appointment already notified
        // is skipped.
        runWorker()
        assertEquals(1, notifications.size)
        // Clearing the reminder prefs forgets which keys were seen, so only OFF mode can explain
        // why the count stays at 1 after the next run.
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit().clear().apply()
        Reminders.setMode(context, ReminderMode.OFF)
        runWorker()
        assertEquals(1, notifications.size)
        Reminders.setMode(context, ReminderMode.DAY)
        // With the trial ended a minute ago, the worker still reports success but must not mark
        // the appointment's day-ahead key as seen.
        account.master = account.master.copy(trialEndsAt = Instant.now().minusSeconds(60).toString())
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertFalse(Reminders.seen(context, "${booked.id}-24"))
        // Points the API at an address where the call fails; the worker must answer with retry.
        // The finally block restores the shared server URL even if the assertion fails.
        System.setProperty("api.url", "http://127.0.0.1:1")
        try { assertEquals(ListenableWorker.Result.retry(), runWorker()) } finally { System.setProperty("api.url", server.url) }
    }

    @Test
    fun push() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setupService creates the service and runs its lifecycle, so onMessageReceived can be
        // called directly with a built message.
        val service = Robolectric.setupService(PushService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("title", "Nueva reserva").addData("body", "Luis, mañana 10:00").addData("appointmentId", "7").build())
        // Push notifications go to the "reservas" channel, with the title taken from the message's
        // "title" data field.
        assertEquals("reservas", notifications.single().channelId)
        assertEquals("Nueva reserva", notifications.single().extras.getString("android.title"))

        signUp()
        // After sign-up, registering session services must leave the "recordatorios" unique work
        // scheduled and not cancelled; `.get()` blocks on the future.
        runBlocking { registerSessionServices(context, api) }
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("recordatorios").get()
        assertTrue(work.single().state != WorkInfo.State.CANCELLED)
    }

    @Test
    fun update() {
        // A 300,000-byte file whose byte i is i truncated to a byte, so the size check later shows
        // the whole file came through.
        val apk = File.createTempFile("citala", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        // A separate server that offers this file as release code 12, version "0.8.0", with notes
        // "Mejoras"; the API URL is pointed at it for the whole test.
        val releaseServer = StubServer(release = ApkRelease(apk, 12, "0.8.0", "Mejoras")).start()
        System.setProperty("api.url", releaseServer.url)
        try {
            runBlocking { Updater.check(api) }
            val release = Updater.release!!
            // A copy with a wrong sha256 must fail with the mismatch error and start no activity,
            // so nothing unverified reaches the installer.
            runBlocking { Updater.downloadAndInstall(context, release.copy(sha256 = "00")) }
            assertTrue(Updater.error!!.startsWith("La descarga no coincide"))
            assertNull(shadowOf(app).nextStartedActivity)
            // With the correct hash, error and progress are cleared. Because installing packages
            // is not allowed yet, the first activity started is the unknown-sources settings
            // screen.
            runBlocking { Updater.downloadAndInstall(context, release) }
            assertNull(Updater.error)
            assertNull(Updater.progress)
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            // resume() starts nothing until the package manager reports that install requests are
            // allowed; after that it starts the install intent.
            Updater.resume(context)
            assertNull(shadowOf(app).nextStartedActivity)
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            Updater.resume(context)
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The file is served through a content URI named after the version code, and the read
            // grant flag lets the installer open it. Equal sizes show the provider returns the
            // full download.
            assertEquals("content://com.syrelor.velora.updates/updates/citala-12.apk", install.data.toString())
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertEquals(apk.readBytes().size, context.contentResolver.openInputStream(install.data!!)!!.readBytes().size)

            signUp()
            launch()
            waitText("Nueva versión 0.8.0 disponible")
            waitText("Mejoras")
            waitText("Actualizar").performClick()
            // Each poll drains the started-activity queue with generateSequence, which stops at
            // the first null, until an ACTION_VIEW install intent appears or 10 seconds pass.
            compose.waitUntil(10_000) { generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW } }
        } finally {
            System.setProperty("api.url", server.url)
            releaseServer.stop()
        }
    }

    @Test
    fun noNewerUpdate() {
        signUp()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("Ajustes").performClick()
        // The stand-in answers under its own lock: holding it keeps the check running through a rotation.
        synchronized(server) {
            waitText("Buscar actualizaciones").performScrollTo().performClick()
            waitText("Buscando…")
            scenario.recreate()
        }
        // Once the lock is released, a second press must finish normally on the recreated
        // activity.
        waitText("Buscar actualizaciones").performScrollTo().performClick()
        waitText("Tiene la versión más reciente.")
        // The shared server offers no release, so the check must leave `Updater.release` empty.
        assertNull(Updater.release)
        scenario.close()
    }

    @Test
    fun permissionAskedOnce() {
        signUp()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("Agenda")
        // The first launch must ask for exactly one permission, POST_NOTIFICATIONS.
        scenario.onActivity { assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
        scenario.close()
        val again = ActivityScenario.launch(MainActivity::class.java)
        waitText("Agenda")
        // A second launch in the same test requests nothing, so having asked once is remembered
        // across activity instances.
        again.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        again.close()
    }
}
