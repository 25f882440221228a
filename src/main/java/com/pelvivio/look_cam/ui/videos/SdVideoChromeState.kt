/*
 * Groups the selected page index with edit-mode, tab-switch, left-action and page-swipe flags,
 * each with a default.
 */
package com.pelvivio.look_cam.ui.videos

data class SdVideoChromeState(
    val selectedPage: Int = 0,
    val isSdEditMode: Boolean = false,
    val canSwitchTabs: Boolean = true,
    val leftActionEnabled: Boolean = false,
    val pageSwipeEnabled: Boolean = true,
)
