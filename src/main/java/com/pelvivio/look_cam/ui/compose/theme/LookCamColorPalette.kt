/*
 * Holds one complete set of theme colors as an immutable value; LookCamComposeColors keeps one
 * such palette in state and swaps the whole set at once through update.
 */
package com.pelvivio.look_cam.ui.compose.theme

import androidx.compose.ui.graphics.Color

internal data class LookCamColorPalette(
    val themeBlue: Color,
    val themeBlueHighlight: Color,
    val themeBlueContainer: Color,
    val background: Color,
    val surface: Color,
    val surfaceContainerLowest: Color,
    val surfaceContainerLow: Color,
    val surfaceContainer: Color,
    val surfaceContainerHigh: Color,
    val surfaceContainerHighest: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val divider: Color,
    val error: Color
)
