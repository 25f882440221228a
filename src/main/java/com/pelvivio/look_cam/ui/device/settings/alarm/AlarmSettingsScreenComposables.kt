package com.pelvivio.look_cam.ui.device.settings.alarm

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.pelvivio.look_cam.R

@Composable
fun alarmSpaceTipText() {
    // Resolved through resources, so the tip follows the current locale and configuration.
    Text(stringResource(R.string.dev_setting_alarm_space_tip))
}

/**
 * Preview only: every callback is a no-op, so interacting with the preview never changes this
 * fixed sample state.
 */
@Preview
@Composable
private fun alarmSettingsScreenContent() {
    AlarmSettingsScreen(
        uiState = AlarmSettingsUiState(
            hasDeletedOldFile = true,
            saveDays = 1,
            scheduleStartTime = "08:00",
            scheduleEndTime = "20:00",
            dayEarlyAwakeStartTime = "21:00",
            noPicScheduleStartTime = "23:00",
            earlyAwakeEnabled = true,
            scheduleEnabled = true,
            amEnabled = false,
            detectInterval = "60",
            sensitivity = 2,
            deviceUpdate = false
        ),
        onBackClick = {},
        onProperty = {},
        onClear = {},
        onClearSuccess = {},
        onSaveChange = {},
        onAmRefresh = {},
        onDeviceUpdate = {},
        onAlarmIntervalChange = {},
        onSensitivityChange = {},
        onAlarmCaptureModeChange = {},
        onTimeSettingClick = {},
        onDevClearAlarmNetVideo = {},
        onClearFailDialogDismiss = {}
    )
}
