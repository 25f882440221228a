/*
 * Immutable state for the cloud playback screen, starting on today's UTC date with loading set and
 * no segments.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class CloudPlaybackUiState(
    val title: UiText = UiText.Resource(R.string.cloud_playback_title),
    val day: String = todayString(),
    val segmentsDay: String = todayString(),
    val selectedSecond: Int = 0,
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isRefreshing: Boolean = false,
    val isResolvingPlayback: Boolean = false,
    val segments: List<CloudPlaybackSegmentUi> = emptyList(),
)
