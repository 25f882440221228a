/*
 * Top-level Photos-tab route; every field has a default, so PhotosHomeRoute() alone is valid, and
 * callers may override the entry token.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PhotosHomeRoute(
    val deviceId: String = "",
    val openVideo: Boolean = false,
    override val entryToken: String = "photos-home",
) : LookCamTopLevelRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Photos
}
