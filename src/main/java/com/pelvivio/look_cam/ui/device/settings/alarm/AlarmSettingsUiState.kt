/*
 * Holds the immutable screen state for the alarm settings form: the editable device alarm values,
 * which optional sections the device supports, and the load, submit, error and finish flags. Times
 * and the interval are kept as text, such as "08:30" and "30", so the form can hold unparsed input
 * until save.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class AlarmSettingsUiState(
    val title: UiText = UiText.Resource(R.string.dev_setting_alarm),
    val deviceId: String = "",
    val timeEnabled: Boolean = false,
    val flag: Int = 0,
    val startTime: String = "00:00",
    val endTime: String = "00:00",
    val twoTime: String = "00:00",
    val twoEnd: String = "00:00",
    val audioEnabled: Boolean = false,
    val pushEnabled: Boolean = false,
    val osdEnabled: Boolean = false,
    val intervalSeconds: String = "30",
    val sensitivity: Int = 0,
    val showScheduleSection: Boolean = true,
    val showWarningTone: Boolean = true,
    val showPushNotifications: Boolean = true,
    val showIntervalSeconds: Boolean = true,
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val finish: Boolean = false
)
