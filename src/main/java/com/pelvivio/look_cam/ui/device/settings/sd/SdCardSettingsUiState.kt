package com.pelvivio.look_cam.ui.device.settings.sd

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.SdCardInfo
import com.pelvivio.look_cam.repository.device.SdCardStatus
import com.pelvivio.look_cam.repository.device.SdRecordSettings

/**
 * Defaults describe the state before the first load: loading, no card, every recording option off,
 * a 180-second video cycle.
 */
data class SdCardSettingsUiState(
    val title: UiText = UiText.Resource(R.string.dev_setting_sd_title),
    val deviceId: String = "",
    val info: SdCardInfo = SdCardInfo(SdCardStatus.NoCard),
    val settings: SdRecordSettings = SdRecordSettings(
        openRes = false,
        alarmRes = false,
        loopRes = false,
        audio = false,
        videoRes = 0,
        videoCycleSeconds = 180
    ),
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val isFormatting: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null
)
