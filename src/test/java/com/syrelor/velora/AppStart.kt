/*
 * Starts MainActivity under Robolectric against a backend, prints every text of its first screen
 * and saves a PNG of it, to look at the app without a device.
 */
package com.syrelor.velora

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.syrelor.velora.stub.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: the stand-in backend, then the real MainActivity under Robolectric.
 * Prints the texts of the first screen and saves it as target/screenshots/start.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    init {
        // Runs before the rule creates the activity, so the app reads api.url at start: the URL
        // given as start.api.url, else a StubServer started on a free port.
        System.setProperty("api.url", System.getProperty("start.api.url") ?: StubServer().start().url)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        // Walks the unmerged semantics tree level by level, stopping at the first level without
        // children, and collects each node's texts in that order.
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList()
        }
        println("Citala, first screen (backend ${System.getProperty("api.url")}):")
        texts.forEach { println("  $it") }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Draws the decor view into the bitmap on the UI thread; native graphics mode makes the
        // drawing produce real pixels.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/screenshots").apply { mkdirs() }.resolve("start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
