/*
 * A serializable enum of the five top-level tabs; the navigation state's START_TAB is Device.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * Stable top-level destination tabs.
 */
@Serializable
enum class LookCamTopLevelTab {
    Device,
    Photos,
    Videos,
    Message,
    More,
}
