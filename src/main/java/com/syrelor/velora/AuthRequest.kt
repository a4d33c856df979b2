package com.syrelor.velora

import androidx.compose.runtime.MutableState
import com.syrelor.velora.shared.AuthResponse
import com.syrelor.velora.shared.BusinessType
import com.syrelor.velora.shared.LoginRequest
import com.syrelor.velora.shared.RegisterRequest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer

/** Registra o inicia sesión, guarda el token y libera siempre el estado de carga. */
internal suspend fun authRequest(
    api: Api, register: Boolean, name: String, lastName: String, business: BusinessType,
    email: String, phone: String, password: String,
    onDone: () -> Unit, onError: (String?) -> Unit, onFinished: () -> Unit,
) {
    // Only ApiException is shown in error; any other exception propagates, yet finally still
    // resets busy.
    try {
        // Registering trims the name and last name, sent together as the name; email, password
        // and phone go as typed.
        val res = if (register) api.call("POST", "/auth/register", api.json.encodeToString(
            RegisterRequest(
                email = email, password = password, name = "${name.trim()} ${lastName.trim()}".trim(),
                phone = phone,
                businessType = business
            )), serializer<AuthResponse>())
        else api.call("POST", "/auth/login", api.json.encodeToString(
            LoginRequest(email = email, password = password)), serializer<AuthResponse>())
        // onDone runs only after the token is stored; a failed call skips both.
        api.token = res.token
        onDone()
    } catch (e: ApiException) { onError(e.message) }
    finally { onFinished() }
}
