/*
 * Runs blocking HttpURLConnection requests on the IO dispatcher, attaches the saved bearer token
 * and shares one Json setup. raw sends the request and turns every failure into ApiException:
 * status 0 when there is no connection, otherwise the HTTP code with the server's error text. call
 * sends an optional JSON body through raw and decodes the reply; delete ignores the body.
 */
package com.syrelor.velora

import android.content.Context
import com.syrelor.velora.shared.ApiError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/** Error de la API: el código HTTP (0 si no hubo respuesta) y el texto del servidor. */
class ApiException(val status: Int, message: String) : Exception(message)

/**
 * Cliente HTTP/JSON del backend del negocio. La base es BuildConfig.API_URL, salvo que la
 * propiedad del sistema `api.url` apunte a otro servidor. El token se guarda en las preferencias.
 */
class Api(context: Context) {
    /**
     * The token is kept in the private "api" preferences.
     */
    private val prefs = context.getSharedPreferences("api", Context.MODE_PRIVATE)
    /**
     * The trailing slash is trimmed so paths that begin with "/" join without doubling it.
     */
    private val base = (System.getProperty("api.url") ?: BuildConfig.API_URL).trimEnd('/')
    /**
     * Unknown fields from the server are ignored, and default values are still written when
     * encoding.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    var token: String?
        get() = prefs.getString("token", null)
        set(value) { prefs.edit().putString("token", value).apply() }

    suspend fun <T> call(method: String, path: String, body: String?, serializer: KSerializer<T>): T {
        val bytes = raw(method, path, body?.toByteArray(), if (body != null) "application/json" else null)
        // An empty response body is decoded as the JSON literal null.
        return json.decodeFromString(serializer, if (bytes.isEmpty()) "null" else bytes.decodeToString())
    }

    suspend inline fun <reified T> call(method: String, path: String): T = call(method, path, null, serializer<T>())

    suspend fun delete(path: String) {
        raw("DELETE", path, null, null)
    }

    suspend fun raw(method: String, path: String, body: ByteArray?, contentType: String?): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = try {
                (URL(base + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    // Timeouts: 15 s to connect, 30 s to read.
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
                        outputStream.use { it.write(body) }
                    }
                }
            } catch (e: IOException) {
                // Failing to open the connection or write the body counts as having no connection.
                throw ApiException(0, "Sin conexión con el servidor")
            }
            try {
                val status = conn.responseCode
                // Outside 2xx, the error body is parsed as ApiError; when that fails, the message
                // falls back to the status, for example "Error del servidor (500)".
                if (status !in 200..299) {
                    val text = conn.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
                    val message = runCatching { json.decodeFromString(ApiError.serializer(), text).error }
                        .getOrElse { "Error del servidor ($status)" }
                    throw ApiException(status, message)
                }
                conn.inputStream.use { it.readBytes() }
            } catch (e: IOException) {
                // The ApiException thrown above is not an IOException, so it passes through with
                // its status.
                throw ApiException(0, "Sin conexión con el servidor")
            } finally {
                // The connection is closed whether the call succeeds or fails.
                conn.disconnect()
            }
        }
}
