/*
 * Serializable route to one device's alarm settings, chosen by deviceId and shown under the Device
 * tab.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AlarmSettingsRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
