/*
 * Same fields as CloudBuyRoute, but a distinct type, so buy and delete routes for one device never
 * compare equal.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CloudDeleteRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken()
) : LookCamRoute
