package com.pelvivio.look_cam.ui.device.settings.password

import androidx.compose.runtime.Composable

// Preview content: the screen with sample passwords and no-op callbacks.
internal val devicePasswordScreenPreviewContent: @Composable () -> Unit = {
    val state: DevicePasswordUiState = DevicePasswordUiState(oldPassword = "123456", newPassword = "654321", confirmPassword = "654321", isLoading = false)
    DevicePasswordScreen(state, { }, { }, { }, { }, { }, { })
}
