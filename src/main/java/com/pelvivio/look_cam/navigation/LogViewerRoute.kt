/*
 * Serializable navigation route for the log viewer, defaulting to the "xlog" source, that always
 * sits under the More tab.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LogViewerRoute(
    val logSource: String = "xlog",
    val logFileName: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    // Serialized, but not part of equals/hashCode/copy.
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
}
