/*
 * Warns the user that the device still has a default password and offers to modify it or skip. A
 * checkbox is embedded in the alert as a Compose view. Its value is copied into a local variable
 * that the dialog callback captures, so the flag can still be read after the suspending alert
 * returns. On confirm or skip, that flag is persisted first. Confirm then navigates to the device
 * settings, and skip may start a preview. Any other result persists nothing and does nothing.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.CustomContentSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.repository.device.DeviceStatus

@Suppress("LongParameterList")
internal suspend fun runDefaultPasswordPrompt(
    deviceId: String,
    needPreview: Boolean,
    attemptPreview: ((String, DeviceStatus?, Long, Boolean) -> Unit)?,
    resources: Resources,
    context: Context,
    navigator: LookCamNavigator
) {
    // Only the checkbox callback writes this, and it is read after alert resumes. If the box is
    // never touched, false is persisted.
    var suppressFutureDefaultPasswordPrompt = false
    val promptResult =
        ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.global_tip).asUiText()
                message = resources.getString(R.string.devlist_action_modifypwd_tip).asUiText()
                confirm("modify", resources.getString(R.string.global_modify))
                cancel("skip", resources.getString(R.string.global_skip))
                customContent = CustomContentSpec.ViewContent {
                    createDialogComposeView(context) {
                        // The remembered state only drives the checkbox while the dialog is open,
                        // so every change is also mirrored into the outer variable for use after
                        // dismissal.
                        var suppressNextTime by remember { mutableStateOf(false) }
                        DefaultPasswordPromptOptionContent(
                            checked = suppressNextTime,
                            onCheckedChange = { enabled ->
                                suppressNextTime = enabled
                                suppressFutureDefaultPasswordPrompt = enabled
                            }
                        )
                    }
                }
            }
        )
    when (promptResult) {
        AlertResult.Confirmed -> {
            // Whatever the checkbox held when the dialog closed is saved before navigating away.
            persistDefaultPasswordPromptSuppressed(
                context = context,
                deviceId = deviceId,
                suppressPrompt = suppressFutureDefaultPasswordPrompt
            )
            navigateToDeviceSettings(navigator, deviceId)
        }
        AlertResult.Cancelled -> {
            persistDefaultPasswordPromptSuppressed(
                context = context,
                deviceId = deviceId,
                suppressPrompt = suppressFutureDefaultPasswordPrompt
            )
            // When needPreview is true and no attemptPreview was supplied, this throws
            // UninitializedPropertyAccessException rather than silently skipping the preview.
            if (needPreview) {
                val preview = attemptPreview
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property attemptPreview has not been initialized"
                    )
                // The preview starts with no known DeviceStatus, a zero Long argument and true as
                // the flag.
                preview(deviceId, null, 0L, true)
            }
        }
        else -> Unit
    }
}
