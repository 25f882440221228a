package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * The default entryToken makes two routes to one device unequal.
 */
@Serializable
data class DevicePasswordRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    // Kept out of equals/hashCode/copy, but still serialized.
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
