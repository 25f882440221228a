/*
 * Navigation keys carry their owning tab and an entry token; newRouteEntryToken makes random UUID
 * tokens.
 */
package com.pelvivio.look_cam.navigation

import androidx.navigation3.runtime.NavKey
import java.util.UUID

sealed interface LookCamRoute : NavKey {
    val topLevelTab: LookCamTopLevelTab
    val entryToken: String
}

fun newRouteEntryToken(): String = UUID.randomUUID().toString()
