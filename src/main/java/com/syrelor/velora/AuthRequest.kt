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
    api: Api, onDone: () -> Unit,
    register: MutableState<Boolean>, email: MutableState<String>, password: MutableState<String>,
    name: MutableState<String>, phone: MutableState<String>, business: MutableState<String>,
    type: MutableState<BusinessType>, error: MutableState<String?>, busy: MutableState<Boolean>
) {
    // Only ApiException is shown in error; any other exception propagates, yet finally still
    // resets busy.
    try {
        // Registering trims the name and business name and sends a blank business name as null;
        // email, password and phone go as typed.
        val res = if (register.value) api.call("POST", "/auth/register", api.json.encodeToString(
            RegisterRequest(
                email = email.value, password = password.value, name = name.value.trim(),
                phone = phone.value, businessName = business.value.trim().ifBlank { null },
                businessType = type.value
            )), serializer<AuthResponse>())
        else api.call("POST", "/auth/login", api.json.encodeToString(
            LoginRequest(email = email.value, password = password.value)), serializer<AuthResponse>())
        // onDone runs only after the token is stored; a failed call skips both.
        api.setToken(res.token)
        onDone()
    } catch (e: ApiException) { error.value = e.message }
    finally { busy.value = false }
}
