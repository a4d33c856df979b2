package com.syrelor.velora.shared

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.ranges.coerceIn

/** WCAG relative luminance of a #RRGGBB color. */
private fun luminance(hex: String): Double {
    val c = rgb(hex).map { it / 255.0 }.map { v ->
        if (v <= 0.03928) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }
    return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2]
}

/** WCAG contrast ratio between two #RRGGBB colors (1.0..21.0). */
fun contrast(a: String, b: String): Double {
    val la = luminance(a); val lb = luminance(b)
    val hi = max(la, lb); val lo = min(la, lb)
    // Black against white gives (1 + 0.05) / (0 + 0.05) = 21.
    return (hi + 0.05) / (lo + 0.05)
}

/** Picks white or near-black text, whichever contrasts more with the given background. */
fun textOn(bg: String): String =
    if (contrast("#FFFFFF", bg) >= contrast("#1A1A1A", bg)) "#FFFFFF" else "#1A1A1A"

/**
 * Returns the brand hex, darkened (light bg) or lightened (dark bg) in 5% steps
 * until it reaches [min] contrast against [bg] or is fully mixed into black/white.
 * It only mixes the brand color toward black/white.
 */
fun readableAccent(brand: String, bg: String, min: Double = 4.5): String {
    val darken = luminance(bg) > 0.5
    val target: IntArray = if (darken) intArrayOf(0, 0, 0) else intArrayOf(255, 255, 255)
    val base = rgb(brand)
    var out = brand.uppercase()
    var t = 0.0
    // A brand that already meets min returns unchanged apart from uppercasing; otherwise the loop
    // takes at most about twenty 5% steps.
    while (contrast(out, bg) < min && t < 1.0) {
        t += 0.05
        val mixed = IntArray(3) { i -> (base[i] + ((target[i] - base[i]) * t)).toInt() }
        out = hex(mixed)
    }
    return out
}

/** Strict #RRGGBB check (brand hex must be exactly 6 hex digits). */
fun isHexColor(s: String?): Boolean = s != null && s.matches(Regex("#[0-9A-Fa-f]{6}"))

/* ---- #RRGGBB <-> RGB plumbing ---- */

// Expects a leading '#' and reads the three two-digit channels after it.
private fun rgb(h: String): IntArray =
    IntArray(3) { i -> h.substring(i * 2 + 1, i * 2 + 3).toInt(16) }

private fun hex(c: IntArray): String =
    "#" + c.joinToString("") { it.coerceIn(0, 255).toString(16).padStart(2, '0') }.uppercase()

/** CLABE check: 18 digits, the last one a weighted (3, 7, 1) mod-10 check digit. */
fun isValidClabe(s: String): Boolean {
    if (!Regex("\\d{18}").matches(s)) return false
    val weights = intArrayOf(3, 7, 1)
    var sum = 0
    for (i in 0 until 17) {
        // Precedence makes this (digit × weight) mod 10; e.g. 9 × 7 = 63 adds 3.
        sum += s[i].digitToInt() * weights[i % 3] % 10
    }
    // The outer mod 10 turns a zero remainder into check digit 0, not 10.
    return (10 - sum % 10) % 10 == s[17].digitToInt()
}

/** Luhn check for a 15- or 16-digit card number. */
fun isValidCard(s: String): Boolean {
    if (!Regex("\\d{15,16}").matches(s)) return false
    return s.reversed().mapIndexed { i, ch ->
        var d = ch.digitToInt()
        // Doubles every second digit counting from the check digit; subtracting 9 sums the digits,
        // e.g. 8 → 16 → 7.
        if (i % 2 == 1) {
            d *= 2
            if (d > 9) d -= 9
        }
        d
    }.sum() % 10 == 0
}
