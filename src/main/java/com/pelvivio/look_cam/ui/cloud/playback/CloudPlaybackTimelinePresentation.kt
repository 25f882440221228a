/*
 * Display values for the day label, the selection marker and the segment summary line.
 */
package com.pelvivio.look_cam.ui.cloud.playback

internal data class CloudPlaybackTimelinePresentation(
    val dayText: String,
    val selectedSecond: Int,
    val segmentSummaryText: String,
)
