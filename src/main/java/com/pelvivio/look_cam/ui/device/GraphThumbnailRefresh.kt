/*
 * Refreshes only the thumbnails of the devices the device list reported, reading their IDs from
 * the navigation graph's saved state.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.SavedStateHandle
import com.pelvivio.look_cam.navigation.DeviceListResult

internal class GraphThumbnailRefresh(
    private val graphHandle: SavedStateHandle,
    private val vm: DeviceViewModel
) {
    suspend fun run() {
        val thumbnailIds = DeviceListResult.consumeThumbnailDeviceIds(graphHandle)
        // An empty set skips the refresh entirely.
        if (thumbnailIds.isNotEmpty()) {
            vm.refreshThumbnailsOnly(thumbnailIds)
        }
    }
}
