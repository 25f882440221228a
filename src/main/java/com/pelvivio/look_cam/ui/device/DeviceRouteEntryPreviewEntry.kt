/*
 * Handles a request to open a device's live preview. It claims a per-device entry slot on the view
 * model and validates access against the last known status and its timestamp. It then opens the
 * preview, or shows the dialog or toast that matches the result. Dialog callbacks arrive through
 * Ref holders that the caller must fill before run is used.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.MessageDialogRequest
import kotlin.jvm.internal.Ref

internal class DeviceRouteEntryPreviewEntry(
    private val vm: DeviceViewModel,
    private val deviceId: String,
    private val deviceAccessValidator: DeviceAccessValidator,
    private val currentStatus: DeviceStatus?,
    private val currentStatusUpdatedAtMs: Long,
    private val skipDefaultPasswordPromptOnce: Boolean,
    private val showModifyDefaultPasswordDialog: Ref.ObjectRef<((String, Boolean) -> Unit)?>,
    private val showPasswordErrorDialog: Ref.ObjectRef<((String) -> Unit)?>,
    private val context: Context,
    private val resources: Resources,
    private val navigator: LookCamNavigator,
    private val route: DeviceHomeRoute,
) {
    suspend fun run() {
        // A call that cannot begin the entry leaves the entry already in flight alone.
        if (!vm.beginPreviewEntry(deviceId)) {
            return
        }
        // Once begun, the entry is finished in every outcome.
        try {
            // Any exception thrown here, including the unset-callback errors below, still reaches
            // the finally block and then leaves run.
            handleValidation(
                deviceAccessValidator.validateForPreview(
                    deviceId = deviceId,
                    currentStatus = currentStatus,
                    currentStatusUpdatedAtMs = currentStatusUpdatedAtMs
                )
            )
        } finally {
            vm.finishPreviewEntry(deviceId)
        }
    }

    private fun handleValidation(validation: DeviceAccessValidation) {
        when (validation) {
            is DeviceAccessValidation.Ready -> {
                // Each branch finishes the entry itself before navigating or showing UI, so the
                // device is no longer marked in flight while the preview or dialog is up. The
                // finally block in run then calls finishPreviewEntry again.
                vm.finishPreviewEntry(deviceId)
                openLivePreview(vm, navigator, route, deviceId)
            }
            is DeviceAccessValidation.DefaultPassword -> {
                vm.finishPreviewEntry(deviceId)
                // With the one-time skip flag set, a device still on its default password opens
                // the preview directly instead of prompting to change the password.
                if (skipDefaultPasswordPromptOnce) {
                    openLivePreview(vm, navigator, route, deviceId)
                } else {
                    (showModifyDefaultPasswordDialog.element
                        ?: throw UninitializedPropertyAccessException(
                            "lateinit property showModifyDefaultPasswordDialog has not been initialized"
                        )).invoke(deviceId, true)
                }
            }
            is DeviceAccessValidation.PasswordError -> {
                // An unset dialog holder throws UninitializedPropertyAccessException, like an
                // unset lateinit property. The default-password branch above does the same check,
                // then invokes its dialog with the device ID and true.
                vm.finishPreviewEntry(deviceId)
                (showPasswordErrorDialog.element
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property showPasswordErrorDialog has not been initialized"
                    )).invoke(deviceId)
            }
            is DeviceAccessValidation.Invalid -> {
                vm.finishPreviewEntry(deviceId)
                showInvalid(validation)
            }
        }
    }

    private fun showInvalid(validation: DeviceAccessValidation.Invalid) {
        // Connecting gets only a toast. Offline and ConnectOver get a confirm dialog whose
        // positive button reconnects the device. Any other checked status gets a plain message
        // dialog.
        when (validation.checkedStatus) {
            DeviceStatus.Connecting -> ServiceLocator.toaster.show(validation.message.asString(context))
            DeviceStatus.Offline,
            DeviceStatus.ConnectOver -> ServiceLocator.dialogService.showConfirm(
                ConfirmDialogRequest(
                    title = resources.getString(R.string.global_tip),
                    message = validation.message.asString(context),
                    positiveText = resources.getString(R.string.device_action_reconnect),
                    negativeText = resources.getString(R.string.global_close),
                    onPositive = { vm.reconnectDevice(deviceId) }
                )
            )
            else -> ServiceLocator.dialogService.showMessage(
                MessageDialogRequest(
                    title = resources.getString(R.string.global_tip),
                    message = validation.message.asString(context),
                    positiveText = resources.getString(R.string.global_ok)
                )
            )
        }
    }
}
