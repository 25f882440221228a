package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

fun resolveSdVideoSharedSelection(
    selection: SharedDeviceSelection,
    deviceOptions: List<SdVideoDeviceOption>,
    lastOperateDeviceId: String?
): SdVideoSharedSelectionResolution {
    return when (selection) {
        is SharedDeviceSelection.Device -> {
            // A whitespace-only id becomes null. Nothing is synced back because the shared
            // selection already names a device.
            val deviceId = selection.deviceId.trim().ifBlank { null }
            SdVideoSharedSelectionResolution(deviceId = deviceId)
        }
        SharedDeviceSelection.All -> {
            // The last operated device wins when it is still among the options (or no options are known yet).
            val preferredId = lastOperateDeviceId?.trim().orEmpty()
            val preferredAllowed = preferredId.isNotBlank() && (deviceOptions.isEmpty() || deviceOptions.any { it.deviceId == preferredId })
            val deviceId = preferredId.takeIf { preferredAllowed }
                ?: deviceOptions.firstOrNull()?.deviceId
            // The fallback option may itself carry a blank id, so the result is checked again.
            // With options [A, B] and last "C", A is picked and Device(A) is synced.
            if (deviceId.isNullOrBlank()) {
                SdVideoSharedSelectionResolution()
            } else {
                SdVideoSharedSelectionResolution(
                    deviceId = deviceId,
                    syncSharedSelection = SharedDeviceSelection.Device(deviceId),
                    syncSource = SharedSelectionSource.VideosAutoResolve
                )
            }
        }
    }
}
