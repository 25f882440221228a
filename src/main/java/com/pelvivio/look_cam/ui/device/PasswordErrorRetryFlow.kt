/*
 * Asks the user to re-enter a device password after a password error, then saves it and reopens
 * live preview. The dialog validates the input itself, and the trailing lambda shows its
 * validation messages as toasts. On confirm, the device detail is loaded first so the existing
 * alias goes to updateDevice unchanged alongside the new password. The preview entry is then
 * finished before live preview is opened. Cancelling does nothing, and a failed detail load only
 * shows its error as a toast, leaving the stored password as it was.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources
import android.text.InputType
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.input
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator

@Suppress("LongParameterList")
internal suspend fun runPasswordErrorRetry(
    deviceId: String,
    vm: DeviceViewModel,
    context: Context,
    resources: Resources,
    dialogMaskColor: Int,
    navigator: LookCamNavigator,
    route: DeviceHomeRoute
) {
    val inputResult =
        ServiceLocator.dialogs.input(
            InputSpec {
                title = resources.getString(R.string.password_error_dialog_title).asUiText()
                message = resources.getString(R.string.password_error_dialog_message).asUiText()
                maskColor = dialogMaskColor
                field {
                    hint = resources.getString(R.string.password_error_dialog_password_hint).asUiText()
                    // The password variation makes the field mask the typed characters.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // Passwords shorter than 4 characters (after trimming) are rejected
                    validator = { value ->
                        if (value.trim().length >= 4) {
                            // Returning null accepts the value. For example, " abcd " trims to
                            // length 4 and passes, while " ab " trims to 2 and gets the
                            // invalid-password message.
                            null
                        } else {
                            ValidationMessage(
                                resources.getString(R.string.device_add_pwd_invalid).asUiText()
                            )
                        }
                    }
                }
                confirm("ok", resources.getString(R.string.password_error_dialog_confirm_retry))
                cancel("cancel", resources.getString(R.string.global_cancel))
            }
        ) { message ->
            ServiceLocator.toaster.show(message.text.resolveUiText(resources))
        }
    if (inputResult is InputResult.Confirmed) {
        // The value is trimmed the same way the validator measured it, so the saved password never
        // keeps leading or trailing spaces.
        val retryPassword = inputResult.value.trim()
        // The detail is needed only for its current alias, which updateDevice receives together
        // with the new password.
        when (val detailResult = ServiceLocator.deviceRepository.loadDeviceDetail(deviceId)) {
            is AppResult.Success -> {
                ServiceLocator.deviceRepository.updateDevice(
                    deviceId = deviceId,
                    alias = detailResult.data.alias,
                    password = retryPassword
                )
                // This runs before openLivePreview on the same view model and device.
                vm.finishPreviewEntry(deviceId)
                openLivePreview(vm, navigator, route, deviceId)
            }
            is AppResult.Error -> ServiceLocator.toaster.show(detailResult.message.asString(context))
        }
    }
}
