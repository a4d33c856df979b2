package com.syrelor.velora

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val api = Api(applicationContext)
        setContent {
            // A stored token starts the app logged in, skipping the auth screen.
            var loggedIn by remember { mutableStateOf(api.token != null) }
            // Tied to this composition, so pending logout work is cancelled if it leaves.
            val scope = rememberCoroutineScope()
            if (loggedIn) {
                SessionGate(api) {
                    // Cierre de sesión: primero se da de baja el push, luego se borra el token.
                    scope.launch {
                        unregisterPush(applicationContext, api)
                        // Cleared only after unregisterPush returns, so that call still runs with
                        // the token set.
                        api.token = null
                        // Recomposes into AuthScreen.
                        loggedIn = false
                    }
                }
            } else {
                VeloraTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        AuthScreen(api) { loggedIn = true }
                    }
                }
            }
        }
    }
}
