/*
 * Argument-free serializable navigation destination, filed under the Device top-level tab with its
 * own fixed entry token.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MultiPreviewRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
    override val entryToken: String = "multi-preview"
}
