/*
 * Says which alarm-settings controls to show; every flag defaults to true, so all show.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

data class AlarmSettingsCapabilities(
    val showScheduleSection: Boolean = true,
    val showWarningTone: Boolean = true,
    val showPushNotifications: Boolean = true,
    val showIntervalSeconds: Boolean = true,
)
