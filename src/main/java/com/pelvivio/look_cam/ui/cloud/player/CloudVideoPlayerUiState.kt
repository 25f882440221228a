package com.pelvivio.look_cam.ui.cloud.player

/**
 * 云录像播放页的界面播放状态。
 */
data class CloudVideoPlayerUiState(
    val deviceName: String = "",
    val title: String = "",
    val encryptedMode: Boolean = false,
    val controlsVisible: Boolean = true,
    val isBuffering: Boolean = false,
    val isLoading: Boolean = false,
    val isError: Boolean = false,
    val isPrepared: Boolean = false,
    val isPlaying: Boolean = false,
    val seekEnabled: Boolean = true,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val durationText: String = ""
)
