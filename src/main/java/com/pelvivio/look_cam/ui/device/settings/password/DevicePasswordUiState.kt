/*
 * Immutable snapshot of a password-change form: old, new and confirm fields, a general error and
 * one error per field, and loading, submitting and finish flags.
 */
package com.pelvivio.look_cam.ui.device.settings.password

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * Defaults describe a form still loading, with empty fields and no errors; every field is val, so
 * each update needs a new instance, for example via copy.
 */
data class DevicePasswordUiState(
    val title: UiText = UiText.Resource(R.string.dev_setting_acc_pwd),
    val deviceId: String = "",
    val oldPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val oldPasswordError: UiText? = null,
    val newPasswordError: UiText? = null,
    val confirmPasswordError: UiText? = null,
    val finish: Boolean = false,
)
