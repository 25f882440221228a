package com.pelvivio.look_cam.ui.device.settings

/**
 * Flags that gate optional settings entries for one device, plus an audio-device marker.
 */
data class DeviceSettingsCapabilities(
    val isAudioDevice: Boolean,
    val showImei: Boolean,
    val showIr: Boolean,
    val showSyncTime: Boolean,
    val showDestroyDevice: Boolean
)
