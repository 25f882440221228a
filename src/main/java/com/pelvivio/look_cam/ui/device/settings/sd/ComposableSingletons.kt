/*
 * Holds ready-made composable lambdas for the SD card settings screen. One is a preview that
 * renders the screen with a sample state and ten no-op callbacks. The others are the labels for
 * the save, format and retry buttons. Each is a val of a Kotlin object, so it is created once and
 * the same instance is reused wherever it is passed.
 */
package com.pelvivio.look_cam.ui.device.settings.sd

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.SdCardInfo
import com.pelvivio.look_cam.repository.device.SdCardStatus
import com.pelvivio.look_cam.repository.device.SdRecordSettings

internal object ComposableSingletons {
    /**
     * The sample card is Normal with 1024 total and 512 free, given in the order initialState
     * passes them. It uses a 300-second cycle and has loading turned off.
     */
    val sdCardSettingsScreenPreview: @Composable () -> Unit = {
        val state = SdCardSettingsUiState(
            info = SdCardInfo(SdCardStatus.Normal, 1024, 512),
            settings = SdRecordSettings(
                openRes = true,
                alarmRes = false,
                loopRes = true,
                audio = true,
                videoRes = 0,
                videoCycleSeconds = 300
            ),
            isLoading = false
        )
        SdCardSettingsScreen(
            state,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }
    /**
     * The save and format labels share the 16sp size but differ in weight, bold against medium.
     * The retry label keeps Text defaults and reads its string from the base module's resources.
     */
    val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.device_save), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    val formatButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.dev_setting_sd_format), fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(com.pelvivio.look_cam.base.R.string.base_retry))
    }
}
