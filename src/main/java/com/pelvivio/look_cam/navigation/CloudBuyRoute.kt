/*
 * Serializable route for a tab and device; omitting entryToken calls newRouteEntryToken(), but
 * copy() keeps the existing token.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CloudBuyRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken()
) : LookCamRoute
