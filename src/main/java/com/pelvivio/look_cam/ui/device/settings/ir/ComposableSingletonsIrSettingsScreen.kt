/*
 * Holds a composable lambda that draws IrSettingsScreen with a fixed, loaded timer-mode state
 * (control and flag both 1) and nine no-op callbacks.
 */
package com.pelvivio.look_cam.ui.device.settings.ir

import androidx.compose.runtime.Composable

object `ComposableSingletons$IrSettingsScreenKt` {
    internal val `lambda$1489662398` : (@Composable () -> Unit) = {
        val state = IrSettingsUiState(
            control = 1,
            flag = 1,
            startTime = "20:00",
            endTime = "08:00",
            twoTime = "09:00",
            twoEnd = "18:00",
            isLoading = false
        )
        IrSettingsScreen(state, {}, {}, {}, {}, {}, {}, {}, {}, {})
    }
}
