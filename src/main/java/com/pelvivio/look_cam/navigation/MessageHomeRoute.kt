/*
 * Singleton root route of the Message tab, with a fixed entry token rather than a random one.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * Message tab root destination.
 */
@Serializable
data object MessageHomeRoute : LookCamTopLevelRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Message
    override val entryToken: String = "message-home"
}
