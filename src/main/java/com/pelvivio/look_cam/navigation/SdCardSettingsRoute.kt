/*
 * Serializable route to one device's SD card settings under the Device tab, with a new entry token
 * made for each construction unless one is given.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SdCardSettingsRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
