package com.pelvivio.look_cam.ui.device.settings.alarm

/**
 * Decides which alarm-settings controls are shown for a given device firmware.
 */
fun interface AlarmSettingsCapabilityPolicy {
    /**
     * Only the firmware version string decides the result; device type plays no part.
     */
    fun resolve(firmwareVersion: String): AlarmSettingsCapabilities
}
