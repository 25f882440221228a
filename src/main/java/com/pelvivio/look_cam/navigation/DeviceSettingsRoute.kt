package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * Fresh entryToken per instance keeps same-device routes unequal.
 */
@Serializable
data class DeviceSettingsRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    // Kept out of equals/hashCode/copy, but still serialized.
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
