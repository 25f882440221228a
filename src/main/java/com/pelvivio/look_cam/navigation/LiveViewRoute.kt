/*
 * Serializable navigation route to one device's live view, tied to a top-level tab.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * When omitted, entryToken calls newRouteEntryToken() on each construction; copy() keeps the
 * existing token.
 */
@Serializable
data class LiveViewRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
