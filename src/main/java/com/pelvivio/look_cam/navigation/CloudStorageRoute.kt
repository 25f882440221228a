/*
 * Serializable route to one device's cloud storage, carrying an optional entry string; its default
 * entryToken is computed again for each new instance.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CloudStorageRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String,
    val entry: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
