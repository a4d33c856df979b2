package com.syrelor.velora

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun startsOnSignIn() {
        launch()
        waitText("Iniciar sesión")
        waitText("Entrar")
    }
}
