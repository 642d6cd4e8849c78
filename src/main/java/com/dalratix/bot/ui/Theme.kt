/*
 * Defines the app's violet palette plus one dark and one light Material 3 color scheme.
 * DalratixTheme picks between them by the darkTheme flag it is given and wraps the content in
 * MaterialTheme.
 */
package com.dalratix.bot.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public palette colors; the dark scheme uses them for its background, surface, surfaceVariant,
 * primary, secondary and tertiary slots.
 */
val DeepBg = Color(0xFF090510)
val SurfaceDark = Color(0xFF120A1E)
val SurfaceElevated = Color(0xFF1B102E)
val VioletPrimary = Color(0xFF7C3AED)
val VioletSecondary = Color(0xFF9333EA)
val VioletAccent = Color(0xFFA855F7)
val KwTextMuted = Color(0xFF9A8FB5)

/**
 * Slots not listed here keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = VioletAccent,
    onPrimary = Color.White,
    secondary = VioletSecondary,
    onSecondary = Color.White,
    tertiary = VioletPrimary,
    background = DeepBg,
    onBackground = Color(0xFFF3EEFF),
    surface = SurfaceDark,
    onSurface = Color(0xFFF3EEFF),
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = Color(0xFFD6C9F5),
    outline = Color(0xFF3B2A5E),
)

/**
 * Of the named palette colors, only VioletPrimary is reused here, as tertiary; every other slot
 * uses white or its own literal color.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF5B21B6),
    onPrimary = Color.White,
    secondary = Color(0xFF6D28D9),
    onSecondary = Color.White,
    tertiary = VioletPrimary,
    background = Color(0xFFFAF8FF),
    onBackground = Color(0xFF1E1233),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1E1233),
    surfaceVariant = Color(0xFFF1ECFC),
    onSurfaceVariant = Color(0xFF463A66),
    outline = Color(0xFFCBBEEF),
)

@Composable
fun DalratixTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
