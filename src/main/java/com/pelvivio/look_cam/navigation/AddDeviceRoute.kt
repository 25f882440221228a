/*
 * Serializable route for adding a device under the Device tab; each instance built without a token
 * calls newRouteEntryToken().
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AddDeviceRoute(
    val entryMode: String = "online",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
