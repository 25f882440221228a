/*
 * Serializable route for a local media preview; only the tab is required, the other fields have
 * defaults, and each instance gets its entry token from newRouteEntryToken.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LocalMediaPreviewRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val mediaPreviewStartIndex: Int = 0,
    val mediaPreviewStartPath: String = "",
    val mediaPreviewSource: String = "",
    val titleText: String = "",
    val urlList: List<String> = emptyList(),
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
