package com.syrelor.velora

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Español de México: fechas, mayúsculas y cifras. */
val MX: Locale = Locale("es", "MX")

/** La zona del teléfono: las citas se muestran y se agendan en hora local. */
val zone: ZoneId get() = ZoneId.systemDefault()

private val longDate = DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", MX)
private val hourMinute = DateTimeFormatter.ofPattern("HH:mm", MX)

/** Centavos como "$1,234.50". */
fun money(cents: Long): String = (if (cents < 0) "-$" else "$") + String.format(MX, "%,.2f", Math.abs(cents) / 100.0)

/** Un importe escrito ("120.50", "$1,200") en centavos; null si no es un importe válido. */
fun parseMoney(text: String): Long? {
    val clean = text.trim().removePrefix("$").replace(",", "").trim()
    val value = clean.toBigDecimalOrNull() ?: return null
    if (value.signum() < 0 || value.scale() > 2) return null
    return value.multiply(BigDecimal(100)).toLong()
}

/** La fecha larga: "martes 16 de diciembre". */
fun long(date: LocalDate): String = date.format(longDate)

/** La hora local de un instante ISO: "09:30". */
fun localTime(instant: String): String = Instant.parse(instant).atZone(zone).format(hourMinute)

/** La página pública de reservas del negocio. */
fun bookingUrl(slug: String): String = "https://reservas.example/$slug"
