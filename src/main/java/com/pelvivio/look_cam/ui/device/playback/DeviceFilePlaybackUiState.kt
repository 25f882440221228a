package com.pelvivio.look_cam.ui.device.playback

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * 设备本地录像播放器 UI 状态。
 */
data class DeviceFilePlaybackUiState(
    val title: UiText = UiText.Resource(R.string.playback_title),
    val deviceId: String = "",
    val fileName: String = "",
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isPlaying: Boolean = false,
    val isResumingPlayback: Boolean = false,
    val shouldResumeOnStart: Boolean = false,
    val isPlaybackActionRunning: Boolean = false,
    val isAwaitingSeekFrame: Boolean = false,
    val isSeeking: Boolean = false,
    val shouldResumeWhenStarted: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L
)
