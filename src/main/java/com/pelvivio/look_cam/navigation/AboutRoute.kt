/*
 * Serializable About destination under the More tab, with a fixed entry token.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
public data object AboutRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
    override val entryToken: String = "about"
}
