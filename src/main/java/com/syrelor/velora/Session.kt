package com.syrelor.velora

import com.syrelor.velora.shared.Master
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.syrelor.velora.shared.Appointment
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate

/** Sesión activa: el Master y cómo forzar una recarga. */
class Session(val master: Master, val refresh: () -> Unit)

/**
 * Reading this outside a provider fails with an error.
 */
val LocalSession = staticCompositionLocalOf<Session> { error("Sin sesión") }

/** Vocabulario del tipo de negocio, para no repetir `master.businessType.` en toda la app. */
val Session.client get() = master.businessType.client
val Session.clients get() = master.businessType.clients
val Session.appointment get() = master.businessType.appointment
val Session.appointments get() = master.businessType.appointments

/**
 * The Mexican locale is used for the capital letter.
 */
fun cap(s: String): String = s.replaceFirstChar { it.uppercase(MX) }

/** El nombre que se muestra: el del negocio, si lo tiene; si no, el propio. */
val Master.displayName get() = businessName ?: name

/** Logo del salón, si lo tiene. */
@Composable
fun Logo(api: Api, master: Master, size: Dp) {
    // A version of 0 means there is no logo, so nothing is drawn.
    if (master.logoVersion == 0) return
    val state = remember(master.logoVersion) { mutableStateOf<ImageBitmap?>(null) }
    // Keying on the version refetches when the logo changes. The "?v=" query gives each version
    // its own URL.
    LaunchedEffect(master.logoVersion) {
        // Any failure in the request or the decoding leaves the state null, so nothing is drawn.
        state.value = runCatching {
            val bytes = api.raw(
                "GET", "/logos/${master.id}?v=${master.logoVersion}",
                null, null,
            )
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    state.value?.let {
        Image(
            bitmap = it,
            contentDescription = "Logo de ${master.displayName}",
            modifier = Modifier.size(size).clip(MaterialTheme.shapes.small),
            contentScale = ContentScale.Fit,
        )
    }
}

private const val LOGO_MAX = 512

/** La imagen elegida reducida a PNG de como mucho 512 px por lado. */
fun readLogo(context: Context, uri: Uri): ByteArray? {
    val source = context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it)
    } ?: return null
    // The longer side is brought to 512 px and the shape is kept. For example, 2048×1024 gives a
    // scale of 0.25 and a result of 512×256. A scale of 1 or more means the image already fits,
    // and it is kept as is.
    val scale = LOGO_MAX.toFloat() / maxOf(source.width, source.height)
    val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(
        source, (source.width * scale).toInt(), (source.height * scale).toInt(), true,
    ) else source
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality value of 100 has no effect on it.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
}

// --- Mensajes -----------------------------------------------------------------

/** La plantilla de confirmación, con los datos de pago si queda anticipo pendiente. */
fun confirmMessage(s: Session, a: Appointment): String {
    val text = fillTemplate(s, a, s.master.confirmTemplate)
    val pago = s.master.payment
    // Without an unpaid deposit above zero, or without payment details, only the plain
    // confirmation is sent.
    if (a.depositCents <= 0 || a.depositPaid || pago.isEmpty) return text
    val resumen = fillTemplate(s, a, s.master.depositTemplate)
        .replace("{anticipo}", money(a.depositCents))
        .replace("{datos_pago}", pago.lines())
    return text + "\n\n" + resumen
}

/** Recordatorio del retorno: con el enlace de reservar del negocio. */
fun returnMessage(s: Session, clientName: String): String =
    s.master.returnTemplate
        .replace("{cliente}", clientName)
        .replace("{negocio}", s.master.displayName)
        .replace("{cita}", s.appointment)
        .replace("{enlace}", bookingUrl(s.master.slug))

/** Reseña, para una cita ya pasada: con el enlace de su página. */
fun reviewMessage(s: Session, a: Appointment): String =
    s.master.reviewTemplate
        .replace("{cliente}", a.clientName.orEmpty())
        .replace("{servicio}", a.serviceName.orEmpty())
        .replace("{negocio}", s.master.displayName)
        .replace("{cita}", s.appointment)
        .replace("{enlace}", "https://reservas.example/resena/${a.confirmToken}")

/**
 * Rellena las variables comunes de la plantilla. {anticipo} y {datos_pago} se
 * rellenan aparte, solo en la confirmación.
 */
private fun fillTemplate(s: Session, a: Appointment, template: String): String =
    template
        .replace("{cliente}", a.clientName.orEmpty())
        .replace("{servicio}", a.serviceName.orEmpty())
        .replace("{negocio}", s.master.displayName)
        .replace("{cita}", s.appointment)
        .replace("{fecha}", long(LocalDate.from(Instant.parse(a.startsAt).atZone(zone))).lowercase(MX))
        .replace("{hora}", localTime(a.startsAt))
        .replace("{enlace}", "https://reservas.example/c/${a.confirmToken}")

/** wa.me pide el número sin + ni espacios: 10 dígitos llevan la clave de México. */
private fun waNumber(phone: String): String {
    val digits = phone.filter(Char::isDigit)
    // Example: "55 1234 5678" becomes "525512345678". Any other length is passed as its digits
    // only, so numbers that already have a country code keep it.
    return if (digits.length == 10) "52$digits" else digits
}

fun waLink(phone: String, text: String) =
    "https://wa.me/${waNumber(phone)}?text=${Uri.encode(text)}"

fun sendWhatsApp(context: Context, phone: String, text: String): Boolean =
    open(context, Intent(Intent.ACTION_VIEW, Uri.parse(waLink(phone, text))))

fun sendSms(context: Context, phone: String, text: String): Boolean {
    val number = phone.filter(Char::isDigit)
    // Only digits are kept, so a leading "+" or any spaces are dropped from the number.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).putExtra("sms_body", text)
    return open(context, intent)
}

/** Marcar abre el marcador con el número ya puesto. */
fun dial(context: Context, phone: String): Boolean =
    open(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

/**
 * Returns false instead of throwing when no app can handle the intent.
 */
fun open(context: Context, intent: Intent): Boolean = try {
    context.startActivity(intent); true
} catch (_: ActivityNotFoundException) { false }
