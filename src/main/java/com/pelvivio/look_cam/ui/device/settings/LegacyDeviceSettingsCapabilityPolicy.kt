package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.ppcs.session.LegacyPpcsDeviceSyncTimeSupportPolicy
import com.pelvivio.look_cam.ppcs.session.PpcsDeviceSyncTimeSupportPolicy
import com.pelvivio.look_cam.repository.device.DeviceDetail

class LegacyDeviceSettingsCapabilityPolicy(
    private val syncTimeSupportPolicy: PpcsDeviceSyncTimeSupportPolicy =
        LegacyPpcsDeviceSyncTimeSupportPolicy(),
) : DeviceSettingsCapabilityPolicy {

    /**
     * IMEI follows the four-G flag and sync time the id policy; only audio, destroy and IR
     * differ by type.
     */
    override fun resolve(detail: DeviceDetail): DeviceSettingsCapabilities {
        // The match ignores case, so "IPCAUDIO" also selects the audio layout.
        if (detail.deviceType.equals(DEVICE_TYPE_IPC_AUDIO, ignoreCase = true)) {
            return DeviceSettingsCapabilities(
                isAudioDevice = true,
                showImei = detail.isFourGDevice,
                showDestroyDevice = false,
                showSyncTime = syncTimeSupportPolicy.supports(detail.deviceId),
                showIr = true,
            )
        }
        // Every other type, including an empty one, gets the destroy action and hides IR.
        return DeviceSettingsCapabilities(
            isAudioDevice = false,
            showImei = detail.isFourGDevice,
            showDestroyDevice = true,
            showSyncTime = syncTimeSupportPolicy.supports(detail.deviceId),
            showIr = false,
        )
    }

    private companion object {
        const val DEVICE_TYPE_IPC_AUDIO = "ipcaudio"
    }
}
