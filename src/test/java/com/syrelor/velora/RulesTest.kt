package com.syrelor.velora

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.Master
import com.syrelor.velora.shared.PaymentInfo
import com.syrelor.velora.shared.contrast
import com.syrelor.velora.shared.isValidCard
import com.syrelor.velora.shared.isValidClabe
import com.syrelor.velora.shared.readableAccent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.test.core.app.ApplicationProvider

/** The rules the jobs rest on, outside the screens. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val master = Master("m1", "a@b.mx", "5512345678", "Ana", "ana", "America/Mexico_City", businessName = "Spa Luz")
    private val appointment = Appointment(
        clientId = "c", serviceId = "s", startsAt = "2026-12-18T16:30:00Z",
        clientName = "Luis", serviceName = "Masaje", confirmToken = "tok", depositCents = 15000,
    )

    @Test
    fun confirmationCarriesTheDepositOnlyWhileUnpaidWithPaymentData() {
        val plain = confirmMessage(Session(master) {}, appointment)
        assertTrue(plain.startsWith("Hola Luis, le recordamos su cita de Masaje en Spa Luz"))
        assertFalse(plain.contains("anticipo"))
        val withBank = master.copy(payment = PaymentInfo(bankName = "Banco Azul", clabe = "002180000118359710"))
        val due = confirmMessage(Session(withBank) {}, appointment)
        assertTrue(due.contains("transfiera el anticipo de \$150.00:\nBanco: Banco Azul\nCLABE: 0021 8000 0118 3597 10"))
        assertEquals(plain, confirmMessage(Session(withBank) {}, appointment.copy(depositPaid = true)))
    }

    @Test
    fun whatsAppNumbersGetMexicosCodeOnlyWhenLocal() {
        assertEquals("https://wa.me/525512345678?text=Hola%20Ana", waLink("55 1234 5678", "Hola Ana"))
        assertEquals("https://wa.me/15551234567?text=", waLink("+1 555 123 4567", ""))
    }

    @Test
    fun paymentChecks() {
        assertTrue(isValidClabe("002180000118359710"))
        assertFalse(isValidClabe("002180000118359711"))
        assertFalse(isValidClabe("00218000011835971"))
        assertTrue(isValidCard("4111111111111111"))
        assertTrue(isValidCard("378282246310005"))
        assertFalse(isValidCard("4111111111111112"))
    }

    @Test
    fun brandColourIsDarkenedUntilReadable() {
        val accent = readableAccent("#FFD54F", "#F7F1EA")
        assertTrue(contrast(accent, "#F7F1EA") >= 4.5)
        assertEquals("#2E7D32", readableAccent("#2e7d32", "#F7F1EA"))
    }

    @Test
    fun remindersRememberAtMostThreeHundredNotices() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        repeat(305) { Reminders.markSeen(context, "cita-$it") }
        assertTrue(Reminders.seen(context, "cita-304"))
        assertEquals(300, (0 until 305).count { Reminders.seen(context, "cita-$it") })
    }

    @Test
    fun logoIsScaledToFiveHundredTwelveKeepingItsShape() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = File(context.cacheDir, "logo.png")
        file.outputStream().use { Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val bytes = readLogo(context, Uri.fromFile(file))!!
        val logo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(512 to 256, logo.width to logo.height)
    }
}
