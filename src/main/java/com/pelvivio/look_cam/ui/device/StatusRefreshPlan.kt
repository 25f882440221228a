/*
 * Holds devices sorted into three lists for status refresh, all given by the caller.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.Device

internal data class StatusRefreshPlan(
    val visiblePriorityDevices: List<Device>,
    val offscreenStale: List<Device>,
    val deferredFresh: List<Device>,
)
