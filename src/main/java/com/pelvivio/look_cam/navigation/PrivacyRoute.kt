/*
 * Argument-free serializable destination placed under the More top-level tab, identified by its
 * fixed entry token.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PrivacyRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
    override val entryToken: String = "privacy"
}
