/*
 * Navigation route to one device's cloud files, optionally in local mode, under a top-level tab.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * Unless passed in, entryToken is set from newRouteEntryToken for each instance.
 */
@Serializable
data class CloudFilesRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String,
    val deviceDisplayName: String = "",
    val localMode: Boolean = false,
    override val entryToken: String = newRouteEntryToken()
) : LookCamRoute
