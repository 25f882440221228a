/*
 * Serves the app's active theme colors as global properties that Compose code reads directly.
 * Every getter forwards to the palette held in one state object, which starts as
 * LookCamLightPalette and changes only through update, kept internal to the module.
 */
package com.pelvivio.look_cam.ui.compose.theme

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

object LookCamComposeColors {

    // Snapshot state, so composables reading these colors recompose when the palette is swapped.
    private val paletteState = mutableStateOf(LookCamLightPalette)

    /**
     * Each getter reads the state on each call; copying the returned Color into a plain field
     * would stop it following palette changes.
     */
    val themeBlue: Color get() = paletteState.value.themeBlue
    val themeBlueHighlight: Color get() = paletteState.value.themeBlueHighlight
    val themeBlueContainer: Color get() = paletteState.value.themeBlueContainer
    val background: Color get() = paletteState.value.background
    val surface: Color get() = paletteState.value.surface
    val surfaceContainerLowest: Color get() = paletteState.value.surfaceContainerLowest
    val surfaceContainerLow: Color get() = paletteState.value.surfaceContainerLow
    val surfaceContainer: Color get() = paletteState.value.surfaceContainer
    val surfaceContainerHigh: Color get() = paletteState.value.surfaceContainerHigh
    val surfaceContainerHighest: Color get() = paletteState.value.surfaceContainerHighest
    val textPrimary: Color get() = paletteState.value.textPrimary
    val textSecondary: Color get() = paletteState.value.textSecondary
    val divider: Color get() = paletteState.value.divider
    val error: Color get() = paletteState.value.error

    /**
     * Replacing the whole palette changes every color in one state write.
     */
    internal fun update(next: LookCamColorPalette) {
        paletteState.value = next
    }
}
