/*
 * Builds the app's Material 3 theme from a fixed light color scheme and a typography set. Large
 * display and headline styles use a display face, while titles, body and labels use a body family.
 * The theme composable also works out the layout direction from the current configuration. It
 * provides that direction around MaterialTheme, so all descendant content lays out that way. No
 * dark scheme is defined, so the same colors apply whatever the system dark-mode setting.
 */
package com.dradavio.peer.ui.theme

import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import com.dradavio.peer.R
import com.dradavio.peer.data.AppLocale

/**
 * Each hex value is ARGB with alpha FF, so every palette color is fully opaque.
 */
private val Teal = Color(0xFF0F766E)         // primary accent
private val TealDeep = Color(0xFF115E59)     // secondary / on primary container
private val MintWash = Color(0xFFF2F7F5)     // page background
private val SurfaceLift = Color(0xFFFFFFFF)  // card surface
private val Ink = Color(0xFF14201C)          // primary text
private val Muted = Color(0xFF5B6B64)        // secondary text
private val Coral = Color(0xFFB42318)        // error

// ——— Fonts: Source Sans 3 for UI, Fraunces for display. ———
private val DisplayFont = FontFamily(Font(R.font.fraunces_semibold, FontWeight.SemiBold))

private val BodyFont = FontFamily(
    Font(R.font.sourcesans3_regular, FontWeight.Normal),
    Font(R.font.sourcesans3_regular, FontWeight.Medium),
    Font(R.font.sourcesans3_regular, FontWeight.SemiBold),
)

/** Uses RTL layout when the locale language is RTL or the configuration is RTL. */
@Composable
fun FlowCoinTheme(content: @Composable () -> Unit) {
    // Reading the configuration through composition means a locale or direction change recomposes
    // the theme with the new direction.
    val cfg = LocalConfiguration.current
    // Any failure reading the first locale yields null, so isRtl gets null and the configuration's
    // own direction still decides.
    val lang = try { cfg.locales[0]?.language } catch (_: Throwable) { null }
    // Either signal alone selects RTL. For example, an RTL language under an LTR configuration
    // still gets Rtl.
    val rtl = AppLocale.isRtl(lang) ||
        cfg.layoutDirection == View.LAYOUT_DIRECTION_RTL
    val dir = if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    // Wrapping MaterialTheme means the chosen direction reaches the content and every component
    // inside it.
    CompositionLocalProvider(LocalLayoutDirection provides dir) {
        MaterialTheme(
            colorScheme = LightColors,
            typography = AppTypography,
            content = content,
        )
    }
}

/**
 * Roles not listed here keep the lightColorScheme defaults, and every listed role is the same
 * whatever the system theme.
 */
private val LightColors = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCCFBF1),
    onPrimaryContainer = TealDeep,
    secondary = TealDeep,
    onSecondary = Color.White,
    tertiary = Color(0xFF0E7490),
    surface = SurfaceLift,
    onSurface = Ink,
    surfaceVariant = Color(0xFFE4EEEA),
    onSurfaceVariant = Muted,
    background = MintWash,
    onBackground = Ink,
    error = Coral,
    onError = Color.White,
    outline = Color(0xFFB7C7C1),
)

/**
 * Only these styles are overridden; others, such as displayMedium, keep the Typography defaults.
 * Line heights sit 4 to 8 sp above font size; for example, bodyLarge is 16 on 24.
 */
private val AppTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = DisplayFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = 40.sp,
        lineHeight = 44.sp,
        letterSpacing = (-0.5).sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = DisplayFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = DisplayFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = BodyFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = BodyFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),
    titleSmall = TextStyle(
        fontFamily = BodyFont,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = BodyFont,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = BodyFont,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = BodyFont,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = BodyFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 18.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = BodyFont,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    ),
)
