/*
 * Singleton serializable route tied to the More tab, with one constant entry token shared by every
 * use.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data object LogCompassRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
    override val entryToken: String = "log-compass"
}
