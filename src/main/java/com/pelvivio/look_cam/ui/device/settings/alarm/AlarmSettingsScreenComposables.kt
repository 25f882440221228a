/*
 * Provides a composable that shows the alarm space tip from string resources, and an IDE preview
 * that draws AlarmSettingsScreen with a fixed sample state and empty callbacks.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.pelvivio.look_cam.R

@Composable
fun alarmSpaceTipText() {
    // The text comes from resources, so it follows the device locale. Callers add no layout, since
    // the Text has no modifier.
    Text(stringResource(R.string.dev_setting_alarm_space_tip))
}

@Preview
@Composable
private fun alarmSettingsScreenContent() {
    // The state is a constant and every callback is an empty lambda, so taps in the preview change
    // nothing on screen.
    AlarmSettingsScreen(
        state = AlarmSettingsUiState(
            timeEnabled = true,
            startTime = "08:00",
            endTime = "20:00",
            twoTime = "21:00",
            twoEnd = "23:00",
            intervalSeconds = "60",
            sensitivity = 2,
            isLoading = false
        ),
        onNavigateUp = {},
        onTimeEnabledChanged = {},
        onAudioEnabledChanged = {},
        onPushEnabledChanged = {},
        onOsdEnabledChanged = {},
        onIntervalSecondsChanged = {},
        onSensitivityClick = {},
        onStartTimeClick = {},
        onEndTimeClick = {},
        onStartTime2Click = {},
        onEndTime2Click = {},
        onSaveClick = {},
        onRetryClick = {}
    )
}
