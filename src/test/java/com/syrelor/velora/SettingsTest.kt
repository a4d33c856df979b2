/*
 * Drives the Ajustes tab of MainActivity through Compose test actions under Robolectric, then
 * checks each result both on screen and in the server-side Account that belongs to the signed-up
 * master. Most page tests follow the same path. They open a row with open, edit it with type and
 * pick, and save. They then compare the account's stored master, work days, client fields or
 * reviews with expected values. Several tests also pass the saved master, through session, to the
 * message builders. The account field is filled by the @Before method, which save and every
 * account assertion depend on. brandRules alone checks the shared validation and colour helpers
 * without any UI.
 */
package com.syrelor.velora

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.BusinessType
import com.syrelor.velora.shared.DEFAULT_DEPOSIT_TEMPLATE
import com.syrelor.velora.shared.PaymentInfo
import com.syrelor.velora.shared.Review
import com.syrelor.velora.shared.WorkDay
import com.syrelor.velora.shared.contrast
import com.syrelor.velora.shared.isHexColor
import com.syrelor.velora.shared.isValidCard
import com.syrelor.velora.shared.isValidClabe
import com.syrelor.velora.shared.readableAccent
import com.syrelor.velora.stub.Account
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 18-25a: the Ajustes tab and its pages. */
class SettingsTest : AppTest() {
    /**
     * The server's record for the master created by signUp. Tests read it to confirm what the UI
     * saved, and some tests write to it to seed data.
     */
    private lateinit var account: Account

    @Before
    fun account() {
        // getValue fails setup at once if no account exists for the signed-up id, rather than
        // letting a null surface later inside a test.
        account = server.accounts.getValue(signUp().master.id)
    }

    /**
     * Taps the Ajustes tab and then one of its rows by label. Unlike in pick, the row is not
     * scrolled to, so it must already be reachable on the settings page.
     */
    private fun open(row: String) {
        waitText("Ajustes").performClick()
        waitText(row).performClick()
    }

    /**
     * Scrolls to the field first so fields below the fold can be edited. performTextReplacement
     * overwrites the whole value, so an empty string clears the field, which messages relies on
     * for Anticipo.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun pick(label: String, option: String) {
        waitText(label).performScrollTo().performClick()
        waitText(option).performScrollTo().performClick()
    }

    /**
     * Polls for up to ten seconds until the presence of a node with this content description
     * equals shown. With shown = false it waits for the node to disappear, as after removing a
     * logo or a field.
     */
    private fun waitDesc(description: String, shown: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /** Guardar, then waits for the app's reload of the master: its name, changed in the stand-in only, shows under "Negocio". */
    private fun save() {
        account.master = account.master.copy(name = "Ana Guardada")
        compose.onNodeWithText("Guardar").performClick()
        waitText("Ana Guardada")
    }

    /**
     * Built anew on each read, so it uses the master as currently stored in the account, and it
     * passes an empty trailing lambda.
     */
    private val session get() = Session(account.master) {}

    /**
     * Fixed UTC start for the message checks. messages expects 16:00Z to print as 10:00, six hours
     * behind UTC.
     */
    private val at = "2030-01-15T16:00:00Z"

    @Test
    fun business() = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        open("Negocio")
        type("Nombre del negocio", "Estudio Luz")
        pick("Giro", "Barbería")
        // "#2E7D3" has only five hex digits, so the format hint must appear and Guardar must stay
        // disabled until the full "#2E7D32" is typed.
        type("Color de marca", "#2E7D3")
        waitText("Use el formato #RRGGBB, por ejemplo #2E7D32.")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        type("Color de marca", "#2E7D32")
        // Turns blocks on, and the assertion below expects blocksEnabled to be true.
        compose.onNodeWithContentDescription("Bloqueos de horario").performScrollTo().performClick()
        compose.onNodeWithText("Guardar").performClick()
        waitText("Datos de pago")
        waitText("Estudio Luz")
        val m = account.master
        // Compares all four saved settings as one list, so a failure shows every mismatched value
        // together.
        assertEquals(listOf("Estudio Luz", "#2E7D32", BusinessType.BARBERIA, true), listOf(m.businessName, m.brandColor, m.businessType, m.blocksEnabled))

        // Reopens Negocio through the row that now shows the business name, to check that each
        // saved value loads back.
        waitText("Estudio Luz").performClick()
        waitText("#2E7D32")
        waitText("Barbería")
        compose.onNodeWithContentDescription("Bloqueos de horario").assertIsOn()
        // Encodes a blank 600×300 PNG in memory and registers it with the shadow content resolver
        // under a content URI, so the picker result below can be read like a real file.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = Uri.parse("content://fotos/logo.png")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        waitText("Elegir logo").performScrollTo().performClick()
        // No picker actually runs here. The test checks that the recorded request is
        // ACTION_GET_CONTENT and answers it with RESULT_OK and the URI as data.
        scenario.onActivity {
            val asked = shadowOf(it).peekNextStartedActivityForResult().intent
            assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
            shadowOf(it).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The image is described by the business name. Seeing it, together with a non-null
        // account.logo, shows that the upload was stored.
        waitDesc("Logo de Estudio Luz")
        assertNotNull(account.logo)
        // Removing the logo must both hide the image and clear the stored bytes.
        waitText("Quitar logo").performScrollTo().performClick()
        waitDesc("Logo de Estudio Luz", shown = false)
        assertNull(account.logo)
    }

    @Test
    fun payment() {
        launch()
        open("Datos de pago")
        // Each of these numbers differs from its valid counterpart below only in the last digit.
        // Both therefore fail their check-digit rules, both error texts show, and Guardar stays
        // disabled.
        type("CLABE", "002180012345678907")
        type("Tarjeta", "4111111111111112")
        waitText("CLABE no válida: revise sus 18 dígitos.")
        waitText("Número de tarjeta no válido.")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        type("Banco", "BBVA")
        type("Titular", "Ana López")
        type("CLABE", "002180012345678906")
        type("Tarjeta", "4111111111111111")
        type("Cuenta", "0123456789")
        save()
        val info = PaymentInfo("BBVA", "Ana López", "0123456789", "4111111111111111", "002180012345678906")
        assertEquals(info, account.master.payment)
        // A 10000-cent deposit must print as $100.00 followed by the payment lines. Once
        // depositPaid is true, those lines must be absent from the confirmation.
        val deposit = Appointment(clientId = "1", serviceId = "1", startsAt = at, depositCents = 10000)
        assertTrue(confirmMessage(session, deposit).endsWith("$100.00:\n${info.lines()}\nEnvíe su comprobante por este medio y le confirmamos."))
        assertFalse(info.lines() in confirmMessage(session, deposit.copy(depositPaid = true)))
    }

    @Test
    fun messages() {
        launch()
        open("Mensajes")
        type("Confirmación", "{cliente}, su {cita} de {servicio} es a las {hora}")
        // Clearing Anticipo is expected to leave DEFAULT_DEPOSIT_TEMPLATE stored, as the final
        // assertion checks.
        type("Anticipo", "")
        type("Invitación a volver", "{cliente}, reserve otra {cita}: {enlace}")
        type("Petición de reseña", "{cliente}, opine de su {cita} de {servicio}")
        save()
        // {cliente}, {servicio} and {hora} come from clientName, serviceName and the local start
        // time. {cita} prints as "cita" and {enlace} as the booking URL for the master's slug.
        val a = Appointment(clientId = "1", serviceId = "1", startsAt = at, clientName = "Luis", serviceName = "Corte")
        assertEquals("Luis, su cita de Corte es a las 10:00", confirmMessage(session, a))
        assertEquals("Luis, reserve otra cita: ${bookingUrl(account.master.slug)}", returnMessage(session, "Luis"))
        assertEquals("Luis, opine de su cita de Corte", reviewMessage(session, a))
        assertEquals(DEFAULT_DEPOSIT_TEMPLATE, account.master.depositTemplate)
    }

    @Test
    fun hours() {
        launch()
        open("Horario")
        waitText("Lunes")
        // Monday is switched on, opens at 10:00 and gets its break; Tuesday is switched on with
        // its hours untouched. The expected WorkDay values show the defaults: a 09:00 opening, an
        // 18:00 close and a 14:00–15:00 break, with weekday 1 for Monday and 2 for Tuesday.
        compose.onNodeWithContentDescription("Lunes").performClick()
        pick("Abre", "10:00")
        compose.onNodeWithContentDescription("Descanso del lunes").performClick()
        waitText("Desde")
        compose.onNodeWithContentDescription("Martes").performScrollTo().performClick()
        type("Máximo de citas por día", "8")
        save()
        assertEquals(listOf(WorkDay(1, "10:00", "18:00", "14:00", "15:00"), WorkDay(2, "09:00", "18:00")), account.workDays)
        assertEquals(8, account.master.dailyLimit)
        // Reopens Horario to check that the saved values load back. Miércoles was never touched,
        // so it must still be off.
        waitText("Horario").performClick()
        waitText("10:00")
        compose.onNodeWithContentDescription("Descanso del lunes").assertIsOn()
        compose.onNodeWithContentDescription("Miércoles").performScrollTo().assertIsOff()
        compose.onNodeWithText("8").performScrollTo()
    }

    @Test
    fun clientFields() {
        launch()
        open("Campos de la ficha")
        // Agregar starts disabled while the new-field input is empty, and the same node handle is
        // reused for both clicks.
        val add = waitText("Agregar").assertIsNotEnabled()
        for (label in listOf("Alergias", "Tipo de piel")) {
            compose.onNodeWithText("Nuevo campo").performTextInput(label)
            add.performClick()
            waitDesc("Quitar $label")
        }
        // After the second field is removed only Alergias remains, so the new-client form must
        // show Alergias but not Tipo de piel.
        compose.onNodeWithContentDescription("Quitar Tipo de piel").performClick()
        waitDesc("Quitar Tipo de piel", shown = false)
        assertEquals(listOf("Alergias"), account.clientFields.values.map { it.label })
        compose.onNodeWithContentDescription("Volver").performClick()
        waitText("Clientes").performClick()
        waitText("Agregar cliente").performClick()
        waitText("Alergias")
        compose.onNodeWithText("Tipo de piel").assertDoesNotExist()
    }

    @Test
    fun bookingPage() {
        launch()
        open("Página de reservas")
        val url = bookingUrl(account.master.slug)
        waitText(url)
        // Online booking starts on. The switch-off is confirmed on the account's master rather
        // than on screen.
        compose.onNodeWithContentDescription("Reservas en línea").assertIsOn().performClick()
        compose.waitUntil(10_000) { !account.master.onlineBooking }
        compose.onNodeWithText("Compartir enlace").performClick()
        // The share chooser is started through the application context. The link is read from
        // EXTRA_TEXT of the intent wrapped inside its EXTRA_INTENT.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun reviews() {
        // Seeds an unpublished five-star review before launch, so the page lists it with one star
        // per point of rating.
        account.reviews["1"] = Review("1", 5, "Excelente", "Luis", "Corte", Instant.now().toString())
        launch()
        open("Opiniones")
        waitText("★★★★★ · Luis")
        waitText("Excelente")
        val toggle = compose.onNodeWithContentDescription("Publicar la opinión de Luis")
        toggle.assertIsOff().performClick()
        compose.waitUntil(10_000) { account.reviews.values.single().published }
        toggle.performClick()
        compose.waitUntil(10_000) { !account.reviews.values.single().published }
        // Once the reviews are cleared, the next toggle refers to a review that no longer exists,
        // and the switch is expected to settle back to off.
        account.reviews.clear()
        toggle.performClick()
        compose.waitForIdle()
        // assertIsOff throws while the switch is on, so runCatching turns it into a condition that
        // waitUntil can poll.
        compose.waitUntil(10_000) { runCatching { toggle.assertIsOff() }.isSuccess }
    }

    @Test
    fun remindersMode() {
        // The test WorkManager must be initialised before launch so the app's unique
        // "recordatorios" work is recorded there. work() reads the state of that single entry on
        // each call.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("recordatorios").get().single().state }
        launch()
        waitText("Ajustes").performClick()
        pick("Avisar de cada cita", "Sin recordatorios")
        waitText("Sin recordatorios")
        assertEquals(ReminderMode.OFF, Reminders.mode(context))
        // Choosing OFF cancels the work, while HOURS must leave it in some state other than
        // cancelled.
        assertEquals(WorkInfo.State.CANCELLED, work())
        pick("Avisar de cada cita", "Dos horas antes")
        waitText("Dos horas antes")
        assertEquals(ReminderMode.HOURS, Reminders.mode(context))
        assertNotEquals(WorkInfo.State.CANCELLED, work())
    }

    @Test
    fun serverErrorsStayOnThePage() {
        launch()
        open("Mensajes")
        // With this token the next request fails with "Sesión no válida". The page stays open, so
        // Volver still works, and the failed toggle leaves onlineBooking true on the server.
        api.token = "caducado"
        compose.onNodeWithText("Guardar").performClick()
        waitText("Sesión no válida")
        compose.onNodeWithContentDescription("Volver").performClick()
        open("Página de reservas")
        compose.onNodeWithContentDescription("Reservas en línea").performClick()
        waitText("Sesión no válida")
        assertTrue(account.master.onlineBooking)
    }

    @Test
    fun brandRules() {
        // Lowercase hex is accepted, but a leading "#" and exactly six hex digits are required.
        assertTrue(isHexColor("#2e7d32"))
        assertFalse(isHexColor("2E7D32") || isHexColor("#2E7D3") || isHexColor("#2E7D3G"))
        // A CLABE needs 18 digits and a matching final check digit. A changed last digit or a
        // missing digit fails.
        assertTrue(isValidClabe("002010077777777771"))
        assertFalse(isValidClabe("002010077777777772") || isValidClabe("00201007777777777"))
        // The 16-digit and 15-digit test card numbers pass. One changed digit, or only 14 digits,
        // fails.
        assertTrue(isValidCard("4111111111111111") && isValidCard("378282246310005"))
        assertFalse(isValidCard("4111111111111121") || isValidCard("41111111111111"))
        // A colour with enough contrast against white comes back unchanged. Yellow #FFEB3B is
        // replaced by a colour reaching at least 4.5:1 against white.
        assertEquals("#2E7D32", readableAccent("#2e7d32", "#FFFFFF"))
        val dark = readableAccent("#FFEB3B", "#FFFFFF")
        assertNotEquals("#FFEB3B", dark)
        assertTrue(contrast(dark, "#FFFFFF") >= 4.5)
    }
}
