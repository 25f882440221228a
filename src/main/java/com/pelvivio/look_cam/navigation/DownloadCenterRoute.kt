/*
 * Serializable route whose top-level tab is chosen by the caller and whose entry token is newly
 * generated unless one is passed in.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class DownloadCenterRoute(
    override val topLevelTab: LookCamTopLevelTab,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
