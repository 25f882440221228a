/*
 * Begins one live preview start attempt from a Compose screen's shared state holders, and does
 * nothing unless every readiness flag holds and the config differs or a restart is forced. It
 * hands the config, render target and any held session lease to the view model's controller.
 * Frames, errors and device changes come back through a callback object. A coroutine watchdog on
 * the given scope races the first frame; on timeout it fails the start, and an error may first be
 * turned into one automatic retry.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.device.toUiError
import com.pelvivio.look_cam.ui.device.toUiMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Starts the live preview once the surface, view and render target are ready. It wires the
// controller callbacks, arms a start watchdog, and reports failures.
internal fun startPreview(
    vm: LiveViewViewModel,
    scope: CoroutineScope,
    startedConfig: MutableState<LivePreviewConfig?>,
    previewEnabled: MutableState<Boolean>,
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
    sessionLease: MutableState<PpcsSessionLease?>,
    previewStartWatchdogJob: MutableState<Job?>,
    previewResumeWatchdogJob: MutableState<Job?>,
    route: LiveViewRoute,
    showPasswordErrorDialog: Ref.ObjectRef<() -> Unit>,
    surfaceHostGeneration: MutableIntState,
    recreatePreviewHostOnResume: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    activity: MainActivity,
    lifecycleOwner: LifecycleOwner,
    previewLifecycleJob: MutableState<Job?>,
    forceRestart: Boolean,
    allowSessionReuse: Boolean = true,
) {
    // With no preview config there is nothing to start, so it returns silently and leaves all
    // state untouched.
    val config = vm.previewConfigOrNull ?: return
    // Without forceRestart, asking again for the config already recorded in startedConfig is a
    // no-op, so repeated calls from recomposition or lifecycle events do not restart the stream.
    if (!forceRestart && startedConfig.value == config) return
    if (!previewEnabled.value || previewView.value == null || renderTarget.value == null || !surfaceReady.value || !glViewResumed.value) return

    // A local copy is needed because MutableState.value cannot be smart-cast; the controller gets
    // this exact non-null target even if the state changes later.
    val target = renderTarget.value ?: return
    // Read before forceFreshSessionOnNextStart is cleared, so a pending request for a fresh
    // session applies to this start and is then consumed.
    val allowWarmSessionReuse = allowSessionReuse && !forceFreshSessionOnNextStart.value
    startedConfig.value = config
    hasPreviewFrame.value = false
    previewPausedForBackground.value = false
    forceFreshSessionOnNextStart.value = false
    // Only a non-forced start that is still eligible and has not used its retry may auto-retry;
    // e.g. the first start (forceRestart false, eligible true, consumed false) gives true, while
    // any forceRestart call gives false.
    currentStartAllowsAutoRetry.value = !forceRestart && initialPreviewAutoRetryEligible.value && !initialPreviewAutoRetryConsumed.value && !previewPausedForBackground.value
    // The lease is moved out of state before start, so it is passed to the controller once and
    // cannot be handed to a second start.
    val lease = sessionLease.value
    sessionLease.value = null
    vm.onPreviewConnecting()
    // Cancels any earlier start watchdog before the new one is armed below, so at most one start
    // timer runs.
    cancelPreviewStartWatchdog(previewStartWatchdogJob)
    vm.controller.start(
        config,
        target,
        lease,
        allowWarmSessionReuse,
        object : LivePreviewController.Callback {
            override fun onConnecting() {
                vm.onPreviewConnecting()
            }

            override fun onFirstFrame() {
                // A frame ends the start phase: both watchdogs stop, and auto-retry is turned off
                // for this and later starts.
                cancelPreviewStartWatchdog(previewStartWatchdogJob)
                cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
                currentStartAllowsAutoRetry.value = false
                initialPreviewAutoRetryEligible.value = false
                hasPreviewFrame.value = true
                vm.onPreviewFirstFrame()
                scope.launch { reportPreviewFirstFrame(route, vm) }
            }

            override fun onError(reason: LivePreviewFailureReason) {
                // A reason-only failure is wrapped with a null second argument, so both error
                // overloads share one handling path.
                onError(LivePreviewError(reason, null))
            }

            override fun onError(error: LivePreviewError) {
                val uiError = error.toUiError()
                // A true result means the error was taken as an automatic retry, so no error is
                // shown or reported for it.
                if (retryInitialPreviewStartIfNeeded(
                        route,
                        vm,
                        currentStartAllowsAutoRetry,
                        initialPreviewAutoRetryEligible,
                        initialPreviewAutoRetryConsumed,
                        hasPreviewFrame,
                        previewPausedForBackground,
                        surfaceHostGeneration,
                        previewResumeWatchdogJob,
                        recreatePreviewHostOnResume,
                        pendingResumeAfterSurfaceReady,
                        forceFreshSessionOnNextStart,
                        activity,
                        lifecycleOwner,
                        previewStartWatchdogJob,
                        startedConfig,
                        previewLifecycleJob,
                        surfaceReady,
                        glViewResumed,
                        previewView,
                        renderTarget,
                        "callback",
                        uiError,
                    )
                ) return

                vm.onPreviewError(uiError.message, uiError.observedStatus)
                // Only errors that carry an observed device status are reported.
                if (uiError.observedStatus != null) {
                    scope.launch { reportPreviewError(uiError, route, vm) }
                }
                // A failure whose reason maps to the password message also opens the password
                // dialog, through the lambda held in the Ref.
                if (error.reason.toUiMessage() == UiText.Resource(R.string.live_view_error_password)) {
                    showPasswordErrorDialog.element()
                }
            }

            override fun onBatteryTypeChanged(batteryType: Int) {
                vm.onBatteryTypeChanged(batteryType)
            }

            override fun onDeviceTypeChanged(devType: String) {
                vm.onDeviceTypeChanged(devType)
            }
        },
    )
    // Fails the start if no frame has arrived for this config after 12 seconds.
    previewStartWatchdogJob.value = scope.launch {
        delay(LIVE_VIEW_START_TIMEOUT_MS)
        // Cleared first, so a watchdog that has already fired is not left looking active to later
        // cancel calls.
        previewStartWatchdogJob.value = null
        // Each guard drops the timeout when it no longer applies: a frame came, an error is
        // already shown, the app went to the background, the host is being recreated, or a
        // different config was started after this one.
        if (hasPreviewFrame.value) return@launch
        if (vm.uiState.value.isError) return@launch
        if (previewPausedForBackground.value) return@launch
        if (recreatePreviewHostOnResume.value) return@launch
        if (startedConfig.value != config) return@launch
        // Fails the start under the "timeout" tag with the connect-failed message, handing over
        // the same state as the callback error path.
        failPreviewStart(
            route,
            vm,
            currentStartAllowsAutoRetry,
            initialPreviewAutoRetryEligible,
            initialPreviewAutoRetryConsumed,
            hasPreviewFrame,
            previewPausedForBackground,
            surfaceHostGeneration,
            previewResumeWatchdogJob,
            recreatePreviewHostOnResume,
            pendingResumeAfterSurfaceReady,
            forceFreshSessionOnNextStart,
            activity,
            lifecycleOwner,
            previewStartWatchdogJob,
            startedConfig,
            previewLifecycleJob,
            surfaceReady,
            glViewResumed,
            previewView,
            renderTarget,
            "timeout",
            UiText.Resource(R.string.live_view_error_connect_failed_format),
        )
    }
}
