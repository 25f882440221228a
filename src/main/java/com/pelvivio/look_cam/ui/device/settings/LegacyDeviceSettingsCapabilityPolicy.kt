package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.ppcs.session.LegacyPpcsDeviceSyncTimeSupportPolicy
import com.pelvivio.look_cam.ppcs.session.PpcsDeviceSyncTimeSupportPolicy
import com.pelvivio.look_cam.repository.device.DeviceDetail

class LegacyDeviceSettingsCapabilityPolicy(
    private val syncTimeSupportPolicy: PpcsDeviceSyncTimeSupportPolicy =
        LegacyPpcsDeviceSyncTimeSupportPolicy(),
) : DeviceSettingsCapabilityPolicy {

    /**
     * Four-G visibility follows the device flag and reboot shows for every type; only audio,
     * archive and light buttons differ.
     */
    override fun resolve(detail: DeviceDetail): DeviceSettingsCapabilities {
        // The match ignores case, so "IPCAUDIO" also selects the audio layout.
        if (detail.deviceType.equals(DEVICE_TYPE_IPC_AUDIO, ignoreCase = true)) {
            return DeviceSettingsCapabilities(
                showAudioControlGroup = true,
                showFourGSettings = detail.isFourGDevice,
                showConfiguredArchiveAction = false,
                showRebootAction = true,
                showAllLightButtons = true,
            )
        }
        // Every other type, including an empty one, gets the archive action and hides the extra
        // light buttons.
        return DeviceSettingsCapabilities(
            showAudioControlGroup = false,
            showFourGSettings = detail.isFourGDevice,
            showConfiguredArchiveAction = true,
            showRebootAction = true,
            showAllLightButtons = false,
        )
    }

    private companion object {
        const val DEVICE_TYPE_IPC_AUDIO = "ipcaudio"
    }
}
