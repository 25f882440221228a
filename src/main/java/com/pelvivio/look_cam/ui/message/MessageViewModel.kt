package com.pelvivio.look_cam.ui.message

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

/**
 * An explicit Device is kept without write-back; All is narrowed to one device and written back.
 */
internal fun resolveMessageSharedSelection(
    selection: SharedDeviceSelection,
    deviceOptions: List<MessageDeviceOption>,
    lastOperateDeviceId: String?,
): MessageSharedSelectionResolution =
    when (selection) {
        is SharedDeviceSelection.Device -> {
            // Blank or whitespace-only ids become null, meaning no device.
            val normalized = selection.deviceId.trim().ifBlank { null }
            MessageSharedSelectionResolution(
                effectiveDeviceId = normalized,
                writeBackSelection = null,
                writeBackSource = null,
            )
        }
        SharedDeviceSelection.All -> {
            // Prefer the last operated device when it is known (or no options are loaded yet),
            // otherwise fall back to the first available option.
            val preferredDeviceId = lastOperateDeviceId
                ?.trim()
                ?.takeIf { candidate ->
                    candidate.isNotBlank() &&
                        (deviceOptions.isEmpty() || deviceOptions.any { it.deviceId == candidate })
                }
                ?: deviceOptions.firstOrNull()?.deviceId
            // Example: last id " d2 " with options [d1, d2] gives d2; unknown d9 gives d1.
            if (preferredDeviceId.isNullOrBlank()) {
                MessageSharedSelectionResolution(
                    effectiveDeviceId = null,
                    writeBackSelection = null,
                    writeBackSource = null,
                )
            } else {
                // Only reached with a non-blank id, so write-back never stores a blank Device.
                MessageSharedSelectionResolution(
                    effectiveDeviceId = preferredDeviceId,
                    writeBackSelection = SharedDeviceSelection.Device(preferredDeviceId),
                    writeBackSource = SharedSelectionSource.MessageAutoResolve,
                )
            }
        }
    }
