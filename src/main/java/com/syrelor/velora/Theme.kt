/*
 * Builds the app's Material 3 theme: a light or dark palette picked from the system setting,
 * optionally recoloured by a brand hex colour, plus fixed corner shapes and serif variants of two
 * type styles. VeloraTheme passes the chosen palette through branded. branded turns the background
 * into a hex string, asks readableAccent for a legible tone and textOn for its text colour, then
 * parses those strings back into Colors.
 */
package com.syrelor.velora

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrelor.velora.shared.isHexColor
import com.syrelor.velora.shared.readableAccent
import com.syrelor.velora.shared.textOn

/** Light and dark palettes; roles not set here keep the Material defaults. */
private val Light = lightColorScheme(
    primary = Color(0xFFA44A32),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF3DDD3),
    onPrimaryContainer = Color(0xFF4A1A0D),
    secondary = Color(0xFF5E4E45),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEDE3D9),
    onSecondaryContainer = Color(0xFF2A1F1A),
    tertiary = Color(0xFF5E4E45),
    background = Color(0xFFF7F1EA),
    onBackground = Color(0xFF2A1F1A),
    surface = Color(0xFFF7F1EA),
    onSurface = Color(0xFF2A1F1A),
    onSurfaceVariant = Color(0xFF5E4E45),
    error = Color(0xFF9A2B1F),
    outline = Color(0xFF8C7A6F),
    outlineVariant = Color(0xFFD9CBBE),
    surfaceContainer = Color(0xFFF1E8DF),
    surfaceContainerHigh = Color(0xFFEDE3D9),
    surfaceContainerLow = Color(0xFFFFFBF7),
    surfaceContainerLowest = Color(0xFFFFFBF7),
)

/**
 * Dark counterpart that sets the same roles as Light, so branded treats both the same way.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFE59A80),
    onPrimary = Color(0xFF3A140A),
    primaryContainer = Color(0xFF5A2A1C),
    onPrimaryContainer = Color(0xFFF3DDD3),
    secondary = Color(0xFFCDBDB2),
    onSecondary = Color(0xFF2A1F1A),
    secondaryContainer = Color(0xFF3A302A),
    onSecondaryContainer = Color(0xFFF1E7DF),
    tertiary = Color(0xFFCDBDB2),
    background = Color(0xFF1C1613),
    onBackground = Color(0xFFF1E7DF),
    surface = Color(0xFF1C1613),
    onSurface = Color(0xFFF1E7DF),
    onSurfaceVariant = Color(0xFFCDBDB2),
    error = Color(0xFFFFB4A8),
    outline = Color(0xFF9C8B80),
    outlineVariant = Color(0xFF4A3D36),
    surfaceContainer = Color(0xFF2B231F),
    surfaceContainerHigh = Color(0xFF332A25),
    surfaceContainerLow = Color(0xFF251E1A),
    surfaceContainerLowest = Color(0xFF251E1A),
)

/**
 * Shared serif family, used by the Type overrides and by TimeStyle.
 */
val Serif = FontFamily.Serif

/** Serif, medium weight, for medium headlines and large titles; the rest keeps the
 *  Material defaults. */
private val Type = Typography().let {
    it.copy(
        headlineMedium = it.headlineMedium.copy(fontFamily = Serif, fontWeight = FontWeight.Medium),
        titleLarge = it.titleLarge.copy(fontFamily = Serif, fontWeight = FontWeight.Medium),
    )
}

/** Text style for times of day. */
val TimeStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium, fontFamily = Serif)

/** Recolours the primary roles with the brand colour, adjusted to read on the background;
 *  the rest of the palette is unchanged. Returns the scheme as is when the brand isn't a
 *  hex colour. */
private fun branded(scheme: ColorScheme, brand: String?): ColorScheme {
    // Null or non-hex brands return the scheme unchanged, which is why brand!! below cannot hit
    // null.
    if (!isHexColor(brand)) return scheme
    // The shared colour helpers work on hex strings, so the background Color is converted first.
    val base = scheme.background.hex()
    val tone = readableAccent(brand!!, base)
    // lerp at 0.82 keeps 18% of the tone and 82% of the background, giving a pale tint on the
    // light palette and a dark one on the dark palette.
    val container = tone.color()
        .let { lerp(it, scheme.background, 0.82f) }
    // onPrimaryContainer reuses onSurface, since the container is mostly background colour.
    return scheme.copy(
        primary = tone.color(),
        onPrimary = textOn(tone).color(),
        primaryContainer = container,
        onPrimaryContainer = scheme.onSurface,
    )
}

/**
 * Parses with the Android parser, which throws IllegalArgumentException on a string it cannot
 * read, so it expects well-formed colour strings such as the helpers return.
 */
fun String.color(): Color = Color(android.graphics.Color.parseColor(this))

/**
 * Masks off the alpha byte and pads to six upper-case hex digits; for example, 0xFFF7F1EA becomes
 * "#F7F1EA".
 */
private fun Color.hex(): String = String.format("#%06X", toArgb() and 0xFFFFFF)

@Composable
fun VeloraTheme(brand: String? = null, content: @Composable () -> Unit) {
    // The dark check is read during composition, so the palette follows the system setting when it
    // changes.
    MaterialTheme(
        colorScheme = branded(if (isSystemInDarkTheme()) Dark else Light, brand),
        shapes = Shapes(
            extraSmall = RoundedCornerShape(8.dp),
            small = RoundedCornerShape(8.dp),
            medium = RoundedCornerShape(12.dp),
            large = RoundedCornerShape(16.dp),
            extraLarge = RoundedCornerShape(28.dp),
        ),
        typography = Type,
        content = content,
    )
}
