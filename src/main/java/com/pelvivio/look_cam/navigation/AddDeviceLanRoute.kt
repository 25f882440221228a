/*
 * Serializable Device-tab route carrying a search mode, a selection action and a finish flag.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
public data class AddDeviceLanRoute(
    val searchMode: String = "wifi",
    val selectionAction: String = "add_only",
    val finishAfterAction: Boolean = false,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
