/*
 * Uploads the chosen image as the logo and refreshes the session; errors go to logoError, and
 * finally clears uploading on every outcome.
 */
package com.syrelor.velora

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

suspend fun uploadLogo(context: Context, uri: Uri, api: Api, session: Session, logoError: MutableState<String?>, uploading: MutableState<Boolean>) {
    try {
        // A null read reuses the ApiException path.
        val bytes = readLogo(context, uri) ?: throw ApiException(0, "No se pudo leer la imagen")
        api.raw("PUT", "/me/logo", bytes, "image/png")
        session.refresh()
    } catch (e: ApiException) {
        logoError.value = e.message
    } finally {
        uploading.value = false
    }
}
