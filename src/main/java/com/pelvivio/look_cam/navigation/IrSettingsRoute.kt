/*
 * Serializable route keyed by deviceId that always sits under the Device tab and gets a new entry
 * token unless one is given.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class IrSettingsRoute(
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
