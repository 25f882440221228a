/*
 * Carries a device's alarm configuration through AlarmSettingsRepository load and save; twoTime
 * and twoEnd default to null, so callers may omit them.
 */
package com.pelvivio.look_cam.repository.device

data class AlarmSettings(
    val timeEnabled: Boolean,
    val startTime: String,
    val endTime: String,
    val flag: Int,
    val twoTime: String? = null,
    val twoEnd: String? = null,
    val audioEnabled: Boolean,
    val pushEnabled: Boolean,
    val osdEnabled: Boolean,
    val intervalSeconds: Int,
    val sensitivity: Int,
)
