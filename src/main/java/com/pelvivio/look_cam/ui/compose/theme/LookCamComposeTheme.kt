/*
 * Defines fixed light and dark colour sets and applies one of them to the Compose tree. Each mode
 * has a custom LookCamColorPalette and a Material colour scheme, and several scheme slots read
 * their values from the palette. LookCamComposeTheme uses the darkTheme flag to choose both the
 * palette and the scheme. It then hands the palette to LookCamComposeColors and wraps content in
 * MaterialTheme.
 */
package com.pelvivio.look_cam.ui.compose.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so their order must match LookCamColorPalette's constructor. The
 * second entry is the brand blue at 0.73 alpha.
 */
internal val LookCamLightPalette = LookCamColorPalette(
    Color(0xFF30A4FD),
    Color(0xFF30A4FD).copy(alpha = LIGHT_THEME_BLUE_HIGHLIGHT_ALPHA),
    Color(0xFFD6EDFF),
    Color(0xFFF8F9FA),
    Color.White,
    Color.White,
    Color(0xFFF8F9FA),
    Color.White,
    Color(0xFFF2F3F5),
    Color(0xFFF3F4F6),
    Color(0xFF1A1A1A),
    Color(0xFF8C8C8C),
    Color(0xFFE3EBF4),
    Color(0xFFEA4335),
)

/**
 * Uses the same positional order as the light palette. Brand blue and error red match light mode,
 * and the highlight entry drops to 0.53 alpha.
 */
private val LookCamDarkPalette = LookCamColorPalette(
    Color(0xFF30A4FD),
    Color(0xFF30A4FD).copy(alpha = DARK_THEME_BLUE_HIGHLIGHT_ALPHA),
    Color(0xFF103B59),
    Color(0xFF10151B),
    Color(0xFF1A2129),
    Color(0xFF0E1318),
    Color(0xFF161D25),
    Color(0xFF202934),
    Color(0xFF2A3541),
    Color(0xFF34414E),
    Color(0xFFE7EDF5),
    Color(0xFFAAB4C2),
    Color(0xFF313B46),
    Color(0xFFEA4335),
)

/**
 * Surface-container tiers, surfaceVariant, outline and outlineVariant read from the light palette,
 * so editing those palette entries also recolours Material components.
 */
private val LookCamLightColorScheme = lightColorScheme(
    primary = Color(0xFF30A4FD),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6EDFF),
    onPrimaryContainer = Color(0xFF1A1A1A),
    secondary = Color(0xFF30A4FD),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6EDFF),
    onSecondaryContainer = Color(0xFF1A1A1A),
    tertiary = Color(0xFF30A4FD),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD6EDFF),
    onTertiaryContainer = Color(0xFF1A1A1A),
    background = Color(0xFFF8F9FA),
    onBackground = Color(0xFF1A1A1A),
    surface = Color.White,
    onSurface = Color(0xFF1A1A1A),
    surfaceVariant = LookCamLightPalette.surfaceContainerLow,
    onSurfaceVariant = Color(0xFF8C8C8C),
    surfaceContainerLowest = LookCamLightPalette.surfaceContainerLowest,
    surfaceContainerLow = LookCamLightPalette.surfaceContainerLow,
    surfaceContainer = LookCamLightPalette.surfaceContainer,
    surfaceContainerHigh = LookCamLightPalette.surfaceContainerHigh,
    surfaceContainerHighest = LookCamLightPalette.surfaceContainerHighest,
    outline = LookCamLightPalette.divider,
    outlineVariant = LookCamLightPalette.surfaceContainerHighest,
    error = Color(0xFFEA4335),
    onError = Color.White,
)

/**
 * Only the surface-container tiers come from the dark palette. outline, outlineVariant and
 * surfaceVariant are literals, so a matching palette change must be repeated here.
 */
private val LookCamDarkColorScheme = darkColorScheme(
    primary = Color(0xFF30A4FD),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF103B59),
    onPrimaryContainer = Color(0xFFE7EDF5),
    secondary = Color(0xFF30A4FD),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF103B59),
    onSecondaryContainer = Color(0xFFE7EDF5),
    tertiary = Color(0xFF30A4FD),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFF103B59),
    onTertiaryContainer = Color(0xFFE7EDF5),
    background = Color(0xFF10151B),
    onBackground = Color(0xFFE7EDF5),
    surface = Color(0xFF1A2129),
    onSurface = Color(0xFFE7EDF5),
    surfaceVariant = Color(0xFF141B22),
    onSurfaceVariant = Color(0xFFAAB4C2),
    surfaceContainerLowest = LookCamDarkPalette.surfaceContainerLowest,
    surfaceContainerLow = LookCamDarkPalette.surfaceContainerLow,
    surfaceContainer = LookCamDarkPalette.surfaceContainer,
    surfaceContainerHigh = LookCamDarkPalette.surfaceContainerHigh,
    surfaceContainerHighest = LookCamDarkPalette.surfaceContainerHighest,
    outline = Color(0xFF313B46),
    outlineVariant = Color(0xFF313B46),
    error = Color(0xFFEA4335),
    onError = Color(0xFF3F0B08),
)

/**
 * Chooses the palette and the Material scheme from the same darkTheme flag, which defaults to the
 * system setting, so the two always match.
 */
@Composable
fun LookCamComposeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val palette = if (darkTheme) LookCamDarkPalette else LookCamLightPalette
    // SideEffect runs after each composition of this function is applied, so the shared palette is
    // pushed only after a committed composition, including when darkTheme flips.
    SideEffect {
        LookCamComposeColors.update(palette)
    }
    MaterialTheme(
        colorScheme = if (darkTheme) LookCamDarkColorScheme else LookCamLightColorScheme,
        content = content,
    )
}

/**
 * These values are used only as alpha on the brand blue's highlight entry, one for each mode.
 */
private const val LIGHT_THEME_BLUE_HIGHLIGHT_ALPHA = 0.73f
private const val DARK_THEME_BLUE_HIGHLIGHT_ALPHA = 0.53f
