/*
 * Holds the whole device settings screen in one immutable value, so each new frame is a copy with
 * changed fields.
 */
package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * With every default, the state is loading, not submitting, free of errors, with no sections and
 * an empty device id.
 */
data class DeviceSettingsUiState(
    val title: UiText = UiText.Resource(R.string.device_settings_title),
    val deviceId: String = "",
    val sections: List<DeviceSettingsSectionUi> = emptyList(),
    val isAudioDevice: Boolean = false,
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val finish: Boolean = false,
) {
    companion object {
        /** The first frame for one device: loading, with its id and no sections yet. */
        fun initial(deviceId: String): DeviceSettingsUiState = DeviceSettingsUiState(deviceId = deviceId)
    }
}
