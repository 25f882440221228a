/*
 * Internal wrapper that passes its arguments unchanged to resolveCloudPromoTarget and returns the
 * chosen Device or null; the JvmName sets the generated class name.
 */
@file:JvmName("AboutViewModelKt")

package com.pelvivio.look_cam.ui.about

import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.promo.resolveCloudPromoTarget

internal fun resolveAboutCloudTarget(
    selection: SharedDeviceSelection,
    devices: List<Device>,
    recentDeviceIds: List<String>,
): Device? {
    return resolveCloudPromoTarget(
        selection = selection,
        devices = devices,
        recentDeviceIds = recentDeviceIds,
    )
}
