/*
 * Immutable IR filter screen state: control 0 means manual and 1 means timer, going by the view
 * model's setters. Times are colon-separated strings defaulting to "00:00". isLoading starts true
 * until the first load completes.
 */
package com.pelvivio.look_cam.ui.device.settings.ir

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class IrSettingsUiState(
    val title: UiText = UiText.Resource(R.string.dev_setting_ir),
    val deviceId: String = "",
    val control: Int = 0,
    val flag: Int = 0,
    val startTime: String = "00:00",
    val endTime: String = "00:00",
    val twoTime: String = "00:00",
    val twoEnd: String = "00:00",
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val finish: Boolean = false
)
