/*
 * Immutable snapshot of the live view screen whose defaults describe the state before a stream
 * arrives: loading, no error, not recording or talking, and HD quality.
 */
package com.pelvivio.look_cam.ui.device.live

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class LiveViewUiState(
    val title: UiText = UiText.Resource(R.string.live_view_title),
    val displayName: String = "",
    val deviceId: String = "",
    val isLockDevice: Boolean = false,
    val isAudioDevice: Boolean = false,
    val isLoading: Boolean = true,
    val isSwitchingQuality: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isRecording: Boolean = false,
    val recordSeconds: Int = 0,
    val isListening: Boolean = false,
    val isListeningSwitching: Boolean = false,
    val isSpeaking: Boolean = false,
    val qualityTitle: String = "HD",
    val brightness: Int? = null,
    val saturation: Int? = null,
    val showBrightnessSeekbar: Boolean = false,
    val showSaturationSeekbar: Boolean = false,
    val showLed: Boolean = false,
    val ledEnabled: Boolean = false,
    val showLight: Boolean = false,
    val lightEnabled: Boolean = false,
    val batteryType: Int = -1,
    val cloudTipType: LiveCloudTipType? = null,
)
