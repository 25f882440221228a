/*
 * Pause, stop, chrome, fullscreen, talk and quality-dialog handlers for the live view screen. The
 * route keeps its state in Compose `MutableState` holders and passes them in, so every handler
 * reads and writes the same flags and job slots. On pause, a preview that is already live is only
 * paused in the background and flagged for resume. A preview that is not yet live is stopped
 * fully. Stop schedules a preview stop, and talk needs the record-audio permission before
 * `model.onTalkDown` is called. The quality dialog passes the whole shared state set on to
 * `switchPreviewQuality`.
 */
package com.pelvivio.look_cam.ui.device.live

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LiveStreamOption
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.device.toAppResult
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogWidthPolicy
import com.pelvivio.look_cam.ui.dialog.DialogViewFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Steps run in a fixed order: mark the view as not resumed, end any active talk, cancel the three
 * timer jobs and drop the keep-screen-on flag. Only then does it choose between a background pause
 * and a full stop, so no watchdog or auto-hide job can fire against a preview being torn down.
 */
internal fun handleViewPaused(
    model: LiveViewViewModel,
    activity: MainActivity,
    viewResumedState: MutableState<Boolean>,
    talkActiveState: MutableState<Boolean>,
    chromeAutoHideJobState: MutableState<Job?>,
    previewStartWatchdogJobState: MutableState<Job?>,
    previewResumeWatchdogJobState: MutableState<Job?>,
    previewLiveState: MutableState<Boolean>,
    previewResumePendingState: MutableState<Boolean>,
    previewViewState: MutableState<DisplayManagerView?>,
    glViewResumedState: MutableState<Boolean>,
    scope: CoroutineScope,
    previewLifecycleJobState: MutableState<Job?>,
    previewStartingState: MutableState<Boolean>,
    owner: LifecycleOwner,
    previewStopRequestedState: MutableState<Boolean>,
    lastPreviewConfigState: MutableState<LivePreviewConfig?>,
) {
    viewResumedState.value = false
    // `onTalkUp` is sent only when talk was active. `talkActiveState` is then cleared either way,
    // so a talk request still waiting on permission will not call `onTalkDown` later.
    if (talkActiveState.value) {
        model.onTalkUp()
    }
    talkActiveState.value = false
    cancelChromeAutoHide(chromeAutoHideJobState)
    cancelPreviewStartWatchdog(previewStartWatchdogJobState)
    cancelPreviewResumeWatchdog(previewResumeWatchdogJobState)
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // A live preview is kept and paused rather than stopped. Setting `previewResumePendingState`
    // first records that it should come back on resume. The host pause and the controller call run
    // together as one job in `previewLifecycleJobState`.
    if (previewLiveState.value) {
        previewResumePendingState.value = true
        launchPreviewLifecycleAction(
            scope,
            previewLifecycleJobState,
        ) {
            pausePreviewHost(previewViewState, glViewResumedState, "lifecycle.onPause")
            model.controller.pausePreviewForBackground().toAppResult()
        }
    } else {
        // A preview that never went live has nothing to resume. The starting flag is cleared and
        // the host is paused before `fullyStopPreview` resets the remaining flags and config.
        previewStartingState.value = false
        pausePreviewHost(previewViewState, glViewResumedState, "lifecycle.onPause")
        fullyStopPreview(
            activity,
            model,
            owner,
            previewStartWatchdogJobState,
            previewResumeWatchdogJobState,
            previewStopRequestedState,
            previewResumePendingState,
            previewStartingState,
            previewLiveState,
            lastPreviewConfigState,
            previewLifecycleJobState,
        )
    }
}

/**
 * Only marks the view as stopped and hands off to `schedulePreviewStop` with the
 * "lifecycle.onStop" reason. The stop itself is scheduled rather than run inline here.
 */
internal fun handleViewStopped(
    model: LiveViewViewModel,
    activity: MainActivity,
    viewStoppedState: MutableState<Boolean>,
    previewStartWatchdogJobState: MutableState<Job?>,
    previewResumeWatchdogJobState: MutableState<Job?>,
    previewStopRequestedState: MutableState<Boolean>,
    previewResumePendingState: MutableState<Boolean>,
    previewStartingState: MutableState<Boolean>,
    previewLiveState: MutableState<Boolean>,
    lastPreviewConfigState: MutableState<LivePreviewConfig?>,
    previewLifecycleJobState: MutableState<Job?>,
    owner: LifecycleOwner,
) {
    viewStoppedState.value = true
    schedulePreviewStop(
        activity,
        model,
        owner,
        previewStartWatchdogJobState,
        previewResumeWatchdogJobState,
        previewStopRequestedState,
        previewResumePendingState,
        previewStartingState,
        previewLiveState,
        lastPreviewConfigState,
        previewLifecycleJobState,
        "lifecycle.onStop",
    )
}

/**
 * Outside fullscreen the chrome is always shown, so a tap can never hide it. In fullscreen each
 * tap flips it: visible becomes hidden and hidden becomes visible.
 */
internal fun toggleChrome(
    isFullscreenState: MutableState<Boolean>,
    chromeVisibleState: MutableState<Boolean>,
    scope: CoroutineScope,
    chromeAutoHideJobState: MutableState<Job?>,
) {
    if (!isFullscreenState.value) {
        setChromeVisible(chromeVisibleState, scope, chromeAutoHideJobState, isFullscreenState, visible = true)
    } else {
        setChromeVisible(
            chromeVisibleState,
            scope,
            chromeAutoHideJobState,
            isFullscreenState,
            visible = !chromeVisibleState.value,
        )
    }
}

/**
 * Only asks the orientation controller to enter or exit fullscreen. `isFullscreenState` is read
 * here, not written.
 */
internal fun toggleFullscreen(
    isFullscreenState: MutableState<Boolean>,
    fullscreenController: PlaybackFullscreenOrientationController,
) {
    if (isFullscreenState.value) {
        requestExitFullscreen(fullscreenController)
    } else {
        requestEnterFullscreen(fullscreenController)
    }
}

/**
 * Sets `talkActiveState` before asking for permission, so a release during the request clears it
 * and blocks the later `onTalkDown`. `permissionPendingState` lets only one request run at a time:
 * a second press while one is pending just marks talk active again and returns.
 */
internal fun requestTalkPermissionAndStart(
    activity: MainActivity,
    talkActiveState: MutableState<Boolean>,
    permissionPendingState: MutableState<Boolean>,
    model: LiveViewViewModel,
    resources: Resources,
) {
    talkActiveState.value = true
    if (permissionPendingState.value) {
        return
    }
    permissionPendingState.value = true
    ServiceLocator.permissionRequester.request(
        activity = activity,
        permissions = listOf(AppPermission.RecordAudio),
    ) { result ->
        permissionPendingState.value = false
        when (result) {
            PermissionResult.Granted -> {
                // Checked again because the user may have released the talk button while the
                // permission prompt was open. In that case a grant starts nothing.
                if (talkActiveState.value) {
                    model.onTalkDown()
                }
            }
            is PermissionResult.Denied -> {
                // The message depends on `neverAskAgain`: with true the never-ask text is shown,
                // with false the plain denied text.
                val message =
                    if (result.neverAskAgain) {
                        resources.getString(R.string.permission_record_audio_denied_never_ask)
                    } else {
                        resources.getString(R.string.permission_record_audio_denied)
                    }
                ServiceLocator.toaster.show(message)
            }
        }
    }
}

/**
 * Clears the flag and always calls `onTalkUp`, even if the permission request is still pending and
 * `onTalkDown` was never sent.
 */
internal fun releaseTalk(
    model: LiveViewViewModel,
    talkActiveState: MutableState<Boolean>,
) {
    talkActiveState.value = false
    model.onTalkUp()
}

/**
 * The composition is disposed when the view leaves the window, so a closed dialog does not keep
 * its content alive. Content is wrapped in the app theme.
 */
internal fun createDialogComposeView(
    context: Context,
    content: @Composable () -> Unit,
): ComposeView =
    ComposeView(context).apply {
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindow,
        )
        setContent {
            LookCamComposeTheme {
                content()
            }
        }
    }

/**
 * Builds the stream-quality picker and returns the handle from the dialog service. It does not
 * store that handle itself: the option and cancel callbacks dismiss through
 * `qualityDialogHandleState`, so the caller must put the returned handle there for them to work.
 */
internal fun buildQualityDialog(
    model: LiveViewViewModel,
    qualityDialogHandleState: MutableState<AppDialogHandle?>,
    qualityDialogActionGate: SingleFlightAction,
    scope: CoroutineScope,
    previewConfigState: MutableState<LivePreviewConfig?>,
    previewLiveState: MutableState<Boolean>,
    previewStartWatchdogJobState: MutableState<Job?>,
    previewStartingState: MutableState<Boolean>,
    glViewResumedState: MutableState<Boolean>,
    previewResumeWatchdogJobState: MutableState<Job?>,
    previewResumePendingState: MutableState<Boolean>,
    previewStopRequestedState: MutableState<Boolean>,
    activity: MainActivity,
    owner: LifecycleOwner,
    talkActiveState: MutableState<Boolean>,
    previewLifecycleJobState: MutableState<Job?>,
    qualityIndexState: MutableIntState,
    isFullscreenState: MutableState<Boolean>,
    permissionPendingState: MutableState<Boolean>,
    previewViewState: MutableState<DisplayManagerView?>,
    renderTargetState: MutableState<YuvRenderTarget?>,
    qualitySwitchingState: MutableState<Boolean>,
    qualitySwitchResumeExpectedState: MutableState<Boolean>,
    hasRenderedFrameState: MutableState<Boolean>,
    qualitySwitchBridgeReleaseState: MutableState<PpcsSessionLease?>,
    route: LiveViewRoute,
    pauseForDialogAgainAfterSwitchRef: Ref.ObjectRef<() -> Unit>,
    context: Context,
    qualityDialogDismissGate: SingleFlightAction,
    streams: List<LiveStreamOption>,
): AppDialogHandle {
    val state = model.uiState.value
    // Falls back to the device id when the name is blank. For example, a name of "  " with id
    // "abc" shows "abc". The name is read once, when the dialog is built.
    val deviceName = state.displayName.ifBlank { state.deviceId }
    val composeView =
        createDialogComposeView(context) {
            LiveQualityDialogContent(
                deviceName = deviceName,
                options = streams,
                onOptionClick = { stream ->
                    switchPreviewQuality(
                        model,
                        qualityDialogActionGate,
                        scope,
                        previewConfigState,
                        previewLiveState,
                        previewStartWatchdogJobState,
                        previewStartingState,
                        glViewResumedState,
                        previewResumeWatchdogJobState,
                        previewResumePendingState,
                        previewStopRequestedState,
                        activity,
                        owner,
                        talkActiveState,
                        previewLifecycleJobState,
                        qualityIndexState,
                        isFullscreenState,
                        permissionPendingState,
                        previewViewState,
                        renderTargetState,
                        qualitySwitchingState,
                        qualitySwitchResumeExpectedState,
                        hasRenderedFrameState,
                        qualitySwitchBridgeReleaseState,
                        route,
                        pauseForDialogAgainAfterSwitchRef,
                        stream,
                    )
                    qualityDialogHandleState.value?.dismiss()
                },
                onCancelClick = {
                    qualityDialogHandleState.value?.dismiss()
                },
            )
        }
    // `cancelable = true` lets back or an outside tap close the dialog. These still go through
    // `onDismiss`, which clears the stored handle and releases `qualityDialogDismissGate`, as the
    // option and cancel buttons do.
    return ServiceLocator.dialogService.showCustomContent(
        CustomContentDialogRequest(
            cancelable = true,
            viewFactory = object : DialogViewFactory {
                // Returns the same prebuilt `ComposeView` on every call rather than making a new
                // one.
                override fun create(): View = composeView
            },
            widthPolicy = CustomContentDialogWidthPolicy.WrapContentCompact,
            onDismiss = {
                qualityDialogHandleState.value = null
                qualityDialogDismissGate.release()
            },
        ),
    )
}
