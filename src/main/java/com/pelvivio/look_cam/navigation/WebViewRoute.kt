/*
 * Navigation route to a web view screen, carrying its top-level tab, a title and URL as resource
 * IDs or text, and an entry token.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * Every property type, LookCamTopLevelTab included, must be serializable; the token default is
 * recomputed per construction unless passed.
 */
@Serializable
data class WebViewRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val titleResId: Int = 0,
    val urlResId: Int = 0,
    val titleText: String = "",
    val url: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
