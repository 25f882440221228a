/*
 * Serializable singleton home route for the Videos tab, whose entry token is always the same
 * constant.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data object VideosHomeRoute : LookCamTopLevelRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Videos
    override val entryToken: String = "videos-home"
}
