/*
 * Immutable state for the device detail screen, holding the form's text fields, loading and saving
 * flags, per-field and general error messages, and a finish flag.
 */
package com.pelvivio.look_cam.ui.device.detail

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * The defaults describe a form that is still loading, with empty fields, no errors and the edit
 * title.
 */
data class DeviceDetailUiState(
    val title: UiText = UiText.Resource(R.string.device_action_edit),
    val alias: String = "",
    val deviceId: String = "",
    val password: String = "",
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val deviceIdError: UiText? = null,
    val passwordError: UiText? = null,
    val finish: Boolean = false
)
