package com.syrelor.velora

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthTest : AppTest() {
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    /** Signs up, moves the trial's end in the stand-in's store, and starts the app. */
    private fun trialEndsAt(end: Instant) {
        val account = server.accounts.getValue(signUp().master.id)
        account.master = account.master.copy(trialEndsAt = end.toString())
        launch()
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
        type("Confirmar contraseña", "secreto12")
        waitText("Las contraseñas no coinciden.")
        compose.onNodeWithText("Crear cuenta y empezar prueba").assertIsNotEnabled()
        type("Confirmar contraseña", "3")
        compose.onNodeWithText("Crear cuenta y empezar prueba").performScrollTo().assertIsEnabled().performClick()
        waitText("Prueba gratuita: quedan 5 días")
        waitText("Agenda")
        val master = server.account("ana@barberia.mx").master
        assertEquals("Ana", master.name)
        assertEquals("BARBERIA", master.businessType.name)
    }

    @Test
    fun takenEmailShowsServerError() {
        signUp(email = "tomado@correo.mx")
        api.token = null
        launch()
        waitText("¿No tiene cuenta? Crear una").performClick()
        type("Nombre", "Eva")
        type("Correo electrónico", "tomado@correo.mx")
        type("Teléfono", "5511112222")
        type("Contraseña", "secreto123")
        type("Confirmar contraseña", "secreto123")
        compose.onNodeWithText("Crear cuenta y empezar prueba").performScrollTo().performClick()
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
        compose.onNodeWithText("Entrar").assertExists()
        type("Contraseña", "x")
        waitText("Correo o contraseña incorrectos")
    }

    @Test
    fun storedTokenStartsSignedIn() {
        signUp()
        launch()
        waitText("Agenda")
        waitText("Prueba gratuita: quedan 5 días")
    }

    @Test
    fun lastTrialDayReadsToday() {
        trialEndsAt(Instant.now().plusSeconds(3600))
        waitText("Su prueba gratuita termina hoy")
    }

    @Test
    fun unknownTokenGoesBackToSignIn() {
        api.token = "caducado"
        launch()
        waitText("Entrar")
        assertNull(api.token)
    }

    @Test
    fun endedTrialLocksTheAppUntilSignOut() {
        trialEndsAt(Instant.now().minusSeconds(60))
        waitText("Su periodo de prueba terminó")
        compose.onNodeWithText("Agenda").assertDoesNotExist()
        waitText("Cerrar sesión").performClick()
        waitText("Entrar")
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
