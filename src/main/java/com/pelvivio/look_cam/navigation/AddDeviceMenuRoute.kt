/*
 * Serializable singleton Device-tab route to the add-device menu, with a fixed entry token.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
public data object AddDeviceMenuRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
    override val entryToken: String = "add-device-menu"
}
