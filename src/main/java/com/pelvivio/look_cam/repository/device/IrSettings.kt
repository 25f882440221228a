/*
 * Values IrSettingsRepository loads and saves; twoTime and twoEnd default to null.
 */
package com.pelvivio.look_cam.repository.device

data class IrSettings(
    val control: Int,
    val startTime: String,
    val endTime: String,
    val flag: Int,
    val twoTime: String? = null,
    val twoEnd: String? = null
)
