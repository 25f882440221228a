/*
 * Singleton root route of the More tab, also serializable, with a constant entry token.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * More tab root destination.
 */
@Serializable
data object MoreHomeRoute : LookCamTopLevelRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
    override val entryToken: String = "more-home"
}
