/*
 * Pushes observed device status snapshots into the view model one device at a time, but only those
 * still fresh enough for preview.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.DeviceStatusFreshness
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot

private fun DeviceViewModel.applyObservedStatuses(observedStatuses: Map<String, DeviceStatusSnapshot>) {
    observedStatuses.forEach { (deviceId, snapshot) ->
        if (!DeviceStatusFreshness.isPreviewFresh(
                statusUpdatedAtMs = snapshot.statusUpdatedAtMs,
                nowMs = nowProvider()
            )
        ) {
            // A stale snapshot skips only this entry; the loop continues.
            return@forEach
        }
        applyObservedStatus(deviceId, snapshot)
    }
}
