/*
 * Reloads the devices whose IDs the device list reported as changed, reading them from the
 * navigation graph's saved state.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.SavedStateHandle
import com.pelvivio.look_cam.navigation.DeviceListResult

internal class GraphAffectedDevicesReload(
    private val graphHandle: SavedStateHandle,
    private val vm: DeviceViewModel
) {
    suspend fun run() {
        val affectedIds = DeviceListResult.consumeAffectedDeviceIds(graphHandle)
        // An empty set skips the reload entirely.
        if (affectedIds.isNotEmpty()) {
            vm.reloadAfterDeviceListChanged(affectedIds)
        }
    }
}
