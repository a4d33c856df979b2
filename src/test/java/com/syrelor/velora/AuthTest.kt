/*
 * Checks registration, sign-in, the trial banner, the lock after the trial ends and sign-out, each
 * against the StubServer. Tests that need an existing account sign it up through the API, then
 * clear api.token so the app opens on the sign-in form. Trial cases move trialEndsAt in the
 * server's Account before the app starts.
 */
package com.syrelor.velora

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.syrelor.velora.shared.DeviceRequest
import com.syrelor.velora.shared.Master
import com.syrelor.velora.stub.Account
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    /**
     * Scrolls the field into view first, since the registration form can run past the screen.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    /** Moves the trial's end of [master] in the stand-in's store, and starts the app. */
    private fun trialEndsAt(master: Master, end: Instant): Account {
        val account = server.accounts.getValue(master.id)
        // Changed before launch, so the app's first request already sees the new trial end.
        account.master = account.master.copy(trialEndsAt = end.toString())
        launch()
        return account
    }

    @Test
    fun registersWithTrial() {
        launch()
        waitText("¿No tiene cuenta? Crear una").performClick()
        type("Nombre", "Ana")
        compose.onNodeWithText("Giro").performClick()
        waitText("Barbería").performClick()
        type("Correo electrónico", "ana@barberia.mx")
        type("Teléfono", "5512345678")
        type("Contraseña", "secreto123")
        // One character short, so the mismatch text shows and the button stays disabled; typing
        // "3" next appends to it and makes both match.
        type("Confirmar contraseña", "secreto12")
        waitText("Las contraseñas no coinciden.")
        compose.onNodeWithText("Crear cuenta y empezar prueba").assertIsNotEnabled()
        type("Confirmar contraseña", "3")
        compose.onNodeWithText("Crear cuenta y empezar prueba").performScrollTo().assertIsEnabled().performClick()
        waitText("Prueba gratuita: quedan 5 días")
        waitText("Agenda")
        val master = server.account("ana@barberia.mx").master
        assertEquals("Ana", master.name)
        // The picked Barbería must reach the server as the BARBERIA business type.
        assertEquals("BARBERIA", master.businessType.name)
    }

    @Test
    fun takenEmailShowsServerError() {
        signUp(email = "tomado@correo.mx")
        // Without a token the app starts signed out, on the sign-in form.
        api.token = null
        launch()
        waitText("¿No tiene cuenta? Crear una").performClick()
        type("Nombre", "Eva")
        type("Correo electrónico", "tomado@correo.mx")
        type("Teléfono", "5511112222")
        type("Contraseña", "secreto123")
        type("Confirmar contraseña", "secreto123")
        compose.onNodeWithText("Crear cuenta y empezar prueba").performScrollTo().performClick()
        // register answers 409 for an email already used, ignoring case, and the form shows that
        // message.
        waitText("Ese correo ya está registrado")
    }

    @Test
    fun signsInAndRejectsWrongPassword() {
        signUp(email = "luz@correo.mx")
        api.token = null
        launch()
        type("Correo electrónico", "luz@correo.mx")
        type("Contraseña", "equivocada")
        compose.onNodeWithText("Entrar").performClick()
        waitText("Correo o contraseña incorrectos")
        compose.onNodeWithText("Contraseña").performTextReplacement("secreto123")
        compose.onNodeWithText("Entrar").performClick()
        waitText("Agenda")
    }

    @Test
    fun lastTrialDayReadsToday() {
        // An end one hour away falls on today, so the banner reads today instead of a day count.
        trialEndsAt(signUp().master, Instant.now().plusSeconds(3600))
        waitText("Su prueba gratuita termina hoy")
    }

    @Test
    fun unknownTokenGoesBackToSignIn() {
        // No session has this token, so the server answers 401 and the app must drop it and show
        // sign-in.
        api.token = "caducado"
        launch()
        waitText("Entrar")
        assertNull(api.token)
    }

    @Test
    fun endedTrialLocksTheAppUntilSignOut() {
        val master = signUp().master
        // Firebase has no token here: the device is registered as registerPush would.
        runBlocking { api.call("POST", "/devices", api.json.encodeToString(DeviceRequest("tok1")), serializer<Unit?>()) }
        // Keeps tok1 where the app stores its push token, so sign-out knows which device to
        // remove.
        pushPrefs(context).edit().putString("token", "tok1").apply()
        // A trial that ended a minute ago makes the server answer 402 to every call but GET /me
        // and DELETE /devices/{id}, so the app can still show the lock and remove the device on
        // sign-out.
        val account = trialEndsAt(master, Instant.now().minusSeconds(60))
        assertTrue("tok1" in account.devices)
        waitText("Su periodo de prueba terminó")
        compose.onNodeWithText("Agenda").assertDoesNotExist()
        waitText("Cerrar sesión").performClick()
        waitText("Entrar")
        assertTrue(account.devices.isEmpty())
        assertNull(api.token)
    }

    @Test
    fun signsOutFromSettings() {
        signUp()
        launch()
        waitText("Ajustes").performClick()
        waitText("Cerrar sesión").performScrollTo().performClick()
        waitText("Iniciar sesión")
        assertNull(api.token)
    }
}
