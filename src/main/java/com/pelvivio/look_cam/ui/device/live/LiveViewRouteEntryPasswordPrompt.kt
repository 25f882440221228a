/*
 * Recovers from a rejected device password by asking for a new one in an input dialog, then saving
 * it and restarting the live preview. Cancelling the dialog ends the call with nothing saved. On
 * confirm it loads the device detail for its alias, writes that alias and the trimmed password
 * through the device repository, reloads the view model and calls startPreview with the caller's
 * state holders. If the detail load fails, a toast shows the error and the preview is not
 * restarted.
 */
package com.pelvivio.look_cam.ui.device.live

import android.content.Context
import android.content.res.Resources
import android.text.InputType
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.input
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Most parameters are only passed on to startPreview; the function itself reads route, viewModel,
 * context, resources and dialogMaskColor.
 */
internal suspend fun liveViewRouteEntryPasswordPrompt(
    route: LiveViewRoute,
    viewModel: LiveViewViewModel,
    context: Context,
    resources: Resources,
    dialogMaskColor: Int,
    scope: CoroutineScope,
    startedConfig: MutableState<LivePreviewConfig?>,
    routeResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    hasPreviewFrame: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    initialPreviewAutoRetryEligible: MutableState<Boolean>,
    initialPreviewAutoRetryConsumed: MutableState<Boolean>,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    preparedSessionLease: MutableState<PpcsSessionLease?>,
    previewStartWatchdogJob: MutableState<Job?>,
    previewResumeWatchdogJob: MutableState<Job?>,
    showPasswordErrorDialog: Ref.ObjectRef<() -> Unit>,
    surfaceHostGeneration: MutableIntState,
    recreatePreviewHostOnResume: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    activity: MainActivity,
    lifecycleOwner: LifecycleOwner,
    previewLifecycleJob: MutableState<Job?>,
) {
            // Suspends here until the dialog returns an InputResult; only a Confirmed result leads
            // on to saving.
            val dialogResult =
                ServiceLocator.dialogs.input(
                    spec =
                        InputSpec {
                            title =
                                resources.getString(
                                    R.string.password_error_dialog_title,
                                ).asUiText()
                            message =
                                resources.getString(
                                    R.string.password_error_dialog_message,
                                ).asUiText()
                            maskColor = dialogMaskColor
                            field {
                                hint =
                                    resources.getString(R.string.password_error_dialog_password_hint).asUiText()
                                // Combining the text class with the password variation makes the
                                // field mask what is typed.
                                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                                // Returns null for an acceptable value and a message otherwise;
                                // length is measured after trimming, so "  ab1 " becomes 3
                                // characters and is rejected, while "abcd" passes.
                                validator = { rawValue ->
                                    when {
                                        rawValue.trim().length < 4 -> ValidationMessage(
                                            text = resources.getString(R.string.device_add_pwd_invalid).asUiText(),
                                        )
                                        else -> null
                                    }
                                }
                            }
                            // "ok" and "cancel" identify the two buttons; the confirm label offers
                            // a retry.
                            confirm("ok", resources.getString(R.string.password_error_dialog_confirm_retry))
                            cancel("cancel", resources.getString(R.string.global_cancel))
                        },
                    onValidationError = { validationMessage ->
                        ServiceLocator.toaster.show(
                            resolveLiveViewDialogUiText(resources, validationMessage),
                        )
                    },
                )
            // Any result other than Confirmed returns before the repository or the preview is
            // touched.
            if (dialogResult !is InputResult.Confirmed) {
                return
            }

            // The dialog hands back the raw text, so it is trimmed again to store the same value
            // the validator measured.
            val updatedPassword = dialogResult.value.trim()
            // The detail is loaded first because updateDevice is called with an alias, which is
            // taken from it.
            when (val result = ServiceLocator.deviceRepository.loadDeviceDetail(route.deviceId)) {
                is AppResult.Success -> {
                    ServiceLocator.deviceRepository.updateDevice(
                        deviceId = route.deviceId,
                        alias = result.data.alias,
                        password = updatedPassword,
                    )
                    // Reloads the view model after the new password is saved and before the
                    // preview restarts.
                    viewModel.reload()
                    // Restarts the preview with the same state holders this function received, so
                    // its writes land in the caller's state; the last two arguments are the fixed
                    // values true and false.
                    startPreview(
                        viewModel,
                        scope,
                        startedConfig,
                        routeResumed,
                        previewView,
                        renderTarget,
                        surfaceReady,
                        glViewResumed,
                        forceFreshSessionOnNextStart,
                        hasPreviewFrame,
                        previewPausedForBackground,
                        initialPreviewAutoRetryEligible,
                        initialPreviewAutoRetryConsumed,
                        currentStartAllowsAutoRetry,
                        preparedSessionLease,
                        previewStartWatchdogJob,
                        previewResumeWatchdogJob,
                        route,
                        showPasswordErrorDialog,
                        surfaceHostGeneration,
                        recreatePreviewHostOnResume,
                        pendingResumeAfterSurfaceReady,
                        activity,
                        lifecycleOwner,
                        previewLifecycleJob,
                        true,
                        false,
                    )
                }

                is AppResult.Error -> {
                    // On failure only a toast is shown; the entered password is not saved and the
                    // preview is not restarted.
                    ServiceLocator.toaster.show(result.message.asString(context))
                }
            }
}
