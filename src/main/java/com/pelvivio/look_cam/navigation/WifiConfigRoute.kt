/*
 * Serializable route that records a device id, where the flow was entered from and how to leave on
 * success; entryToken comes from newRouteEntryToken unless a value is passed.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class WifiConfigRoute(
    val deviceId: String,
    val source: WifiConfigRouteSource,
    val successExit: WifiConfigSuccessExit,
    val connectionMode: String = "default",
    val refreshStatusOnFailedExit: Boolean = false,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    /**
     * Fixed to Device for every source, not a constructor parameter.
     */
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
