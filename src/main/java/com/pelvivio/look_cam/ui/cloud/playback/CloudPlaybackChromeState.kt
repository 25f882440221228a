/*
 * Holds one immutable snapshot of the cloud playback screen's chrome: the day and selected second,
 * timeline scale and staleness, which buttons are enabled, the playing, fullscreen, mute and
 * recording flags, and the player status text.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import com.pelvivio.look_cam.common.ui.UiText

/**
 * With no arguments it describes an inactive screen: every enable and state flag is false and
 * texts are empty or null, yet playerControlsVisible starts true.
 */
data class CloudPlaybackChromeState(
    val dayText: String = "",
    val selectedSecond: Int = 0,
    val segmentSummaryText: String = "",
    val isTimelineContentStale: Boolean = false,
    val timelineScale: CloudPlaybackTimelineScale = CloudPlaybackTimelineScale.default,
    val refreshEnabled: Boolean = false,
    val controlsEnabled: Boolean = false,
    val playButtonEnabled: Boolean = false,
    val fullscreenButtonEnabled: Boolean = false,
    val isPlaying: Boolean = false,
    val isFullscreen: Boolean = false,
    val isAudioMuted: Boolean = false,
    val isRecording: Boolean = false,
    val recordTimeText: String = "",
    val playerControlsVisible: Boolean = true,
    val playerBuffering: Boolean = false,
    val playerStatus: UiText? = null,
    val scrubTimeText: String? = null,
    val timelineBubbleText: String? = null
)
