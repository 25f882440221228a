/*
 * Serializable route to one device's cloud history; entryToken comes from newRouteEntryToken
 * unless passed in.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CloudHistoryRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken()
) : LookCamRoute
