/*
 * Checks three helpers outside the screens under Robolectric: country-code and encoding rules for
 * WhatsApp links, the cap on remembered reminder keys, and logo downscaling.
 */
package com.syrelor.velora

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.test.core.app.ApplicationProvider

/** The rules the jobs rest on, outside the screens. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun whatsAppNumbersGetMexicosCodeOnlyWhenLocal() {
        // A local 10-digit number loses its spaces and gains 52. A number starting with + keeps
        // its own code, and a space in the text becomes %20.
        assertEquals("https://wa.me/525512345678?text=Hola%20Ana", waLink("55 1234 5678", "Hola Ana"))
        assertEquals("https://wa.me/15551234567?text=", waLink("+1 555 123 4567", ""))
    }

    @Test
    fun remindersRememberAtMostThreeHundredNotices() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // After 305 keys the newest is still remembered and exactly 300 remain.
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
        // A 2048×1024 image becomes 512×256: the longer side is 512 and the 2:1 shape is kept.
        assertEquals(512 to 256, logo.width to logo.height)
    }
}
