/*
 * Runs on the first preview frame and publishes DeviceStatus.Online for the route, stamped with
 * the current wall-clock time.
 */
package com.pelvivio.look_cam.ui.device.live

import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.repository.device.DeviceStatus

internal suspend fun reportPreviewFirstFrame(
    route: LiveViewRoute,
    vm: LiveViewViewModel,
) {
    publishObservedStatus(
        route,
        vm,
        DeviceStatus.Online,
        System.currentTimeMillis(),
    )
}
