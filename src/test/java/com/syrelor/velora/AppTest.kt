package com.syrelor.velora

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syrelor.velora.shared.AuthResponse
import com.syrelor.velora.shared.BusinessType
import com.syrelor.velora.shared.RegisterRequest
import com.syrelor.velora.stub.StubServer
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.serializer
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base of the app's tests: the stand-in server on a free port, the app pointed at it through `api.url`. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val api by lazy { Api(context) }
    private var scenario: ActivityScenario<MainActivity>? = null

    init {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"))
        System.setProperty("api.url", server.url)
    }

    /** Registers a fresh master through the API and keeps its token, as the app does after sign-up. */
    fun signUp(type: BusinessType = BusinessType.SPA, email: String = "${UUID.randomUUID()}@correo.mx"): AuthResponse = runBlocking {
        val body = RegisterRequest(email, "secreto123", "Ana", "5512345678", businessType = type)
        api.call("POST", "/auth/register", api.json.encodeToString(serializer(), body), serializer<AuthResponse>())
    }.also { api.token = it.token }

    /** POSTs [body] and returns the server's answer. */
    inline fun <reified T> post(path: String, body: T): T = runBlocking {
        api.call("POST", path, api.json.encodeToString(serializer<T>(), body), serializer<T>())
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /** Waits until [text] shows (network answers arrive on other threads). */
    fun waitText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    @After
    fun close() {
        scenario?.close()
    }

    companion object {
        val server: StubServer = StubServer().start()
    }
}
