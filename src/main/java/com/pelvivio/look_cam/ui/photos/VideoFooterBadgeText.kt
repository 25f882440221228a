package com.pelvivio.look_cam.ui.photos

/**
 * Texts of a thumbnail's footer: the trimmed time, and the duration or null when none is shown.
 */
data class VideoFooterBadgeText(
    val timeText: String,
    val durationText: String?
)
