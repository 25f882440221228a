/*
 * Argument-free serializable destination under the Photos tab, told apart from PhotosHomeRoute by
 * its fixed entry token.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PhotosLegacyRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Photos
    override val entryToken: String = "photos-legacy"
}
