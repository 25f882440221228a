/*
 * Serializable route to one device's cloud playback under a top-level tab; the default entryToken
 * is computed again each time an instance is built.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CloudPlaybackRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
