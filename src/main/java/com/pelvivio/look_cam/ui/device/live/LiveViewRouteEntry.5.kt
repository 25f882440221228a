/*
 * Two helpers that restart or retune the live preview by reading and writing Compose state holders
 * shared with `startPreview` and the quality-switch watchdog. `reloadPreview` clears the leftover
 * start and pause flags, reloads the view model and calls `startPreview` straight away.
 * `switchPreviewQuality` runs under a `SingleFlightAction` inside a coroutine. It first asks the
 * controller to switch stream in place. On success it records the new config and arms a timeout
 * through `runQualitySwitchTimeout`; otherwise it marks the next start as needing a fresh session
 * and falls back to a full `startPreview`.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewResult
import com.pelvivio.look_cam.ppcs.media.live.LiveStreamOption
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.device.toAppResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Resets the preview start flags, reloads the view model and starts the preview again.
internal fun reloadPreview(
    model: LiveViewViewModel,
    initialPreviewAutoRetryEligibleState: MutableState<Boolean>,
    startedConfigState: MutableState<LivePreviewConfig?>,
    previewPausedForBackgroundState: MutableState<Boolean>,
    pendingResumeAfterSurfaceReadyState: MutableState<Boolean>,
    scope: CoroutineScope,
    routeResumedState: MutableState<Boolean>,
    previewViewState: MutableState<DisplayManagerView?>,
    renderTargetState: MutableState<YuvRenderTarget?>,
    surfaceReadyState: MutableState<Boolean>,
    glViewResumedState: MutableState<Boolean>,
    forceFreshSessionOnNextStartState: MutableState<Boolean>,
    hasPreviewFrameState: MutableState<Boolean>,
    initialPreviewAutoRetryConsumedState: MutableState<Boolean>,
    currentStartAllowsAutoRetryState: MutableState<Boolean>,
    preparedSessionLeaseState: MutableState<PpcsSessionLease?>,
    previewStartWatchdogJobState: MutableState<Job?>,
    previewResumeWatchdogJobState: MutableState<Job?>,
    route: LiveViewRoute,
    showPasswordErrorDialog: Ref.ObjectRef<() -> Unit>,
    surfaceHostGenerationState: MutableIntState,
    recreatePreviewHostOnResumeState: MutableState<Boolean>,
    activity: MainActivity,
    lifecycleOwner: LifecycleOwner,
    previewLifecycleJobState: MutableState<Job?>,
) {
    // These flags are cleared first so that auto-retry eligibility, the last started config and
    // any pending background pause or resume from the previous attempt do not carry into the new
    // start.
    initialPreviewAutoRetryEligibleState.value = false
    startedConfigState.value = null
    previewPausedForBackgroundState.value = false
    pendingResumeAfterSurfaceReadyState.value = false

    // The model is reloaded before `startPreview` so the new start works from the reloaded model
    // state; the call passes the same two trailing flags, true and false, as the fallback path in
    // `switchPreviewQuality`.
    model.reload()
    startPreview(
        model,
        scope,
        startedConfigState,
        routeResumedState,
        previewViewState,
        renderTargetState,
        surfaceReadyState,
        glViewResumedState,
        forceFreshSessionOnNextStartState,
        hasPreviewFrameState,
        previewPausedForBackgroundState,
        initialPreviewAutoRetryEligibleState,
        initialPreviewAutoRetryConsumedState,
        currentStartAllowsAutoRetryState,
        preparedSessionLeaseState,
        previewStartWatchdogJobState,
        previewResumeWatchdogJobState,
        route,
        showPasswordErrorDialog,
        surfaceHostGenerationState,
        recreatePreviewHostOnResumeState,
        pendingResumeAfterSurfaceReadyState,
        activity,
        lifecycleOwner,
        previewLifecycleJobState,
        true,
        false,
    )
}

// Switches the running stream to the given quality; if the switch fails, the preview is
// restarted on a fresh session instead.
internal fun switchPreviewQuality(
    model: LiveViewViewModel,
    action: SingleFlightAction,
    scope: CoroutineScope,
    startedConfigState: MutableState<LivePreviewConfig?>,
    hasPreviewFrameState: MutableState<Boolean>,
    previewStartWatchdogJobState: MutableState<Job?>,
    previewPausedForBackgroundState: MutableState<Boolean>,
    recreatePreviewHostOnResumeState: MutableState<Boolean>,
    previewResumeWatchdogJobState: MutableState<Job?>,
    pendingResumeAfterSurfaceReadyState: MutableState<Boolean>,
    forceFreshSessionOnNextStartState: MutableState<Boolean>,
    activity: MainActivity,
    lifecycleOwner: LifecycleOwner,
    currentStartAllowsAutoRetryState: MutableState<Boolean>,
    previewLifecycleJobState: MutableState<Job?>,
    surfaceHostGenerationState: MutableIntState,
    surfaceReadyState: MutableState<Boolean>,
    glViewResumedState: MutableState<Boolean>,
    previewViewState: MutableState<DisplayManagerView?>,
    renderTargetState: MutableState<YuvRenderTarget?>,
    routeResumedState: MutableState<Boolean>,
    initialPreviewAutoRetryEligibleState: MutableState<Boolean>,
    initialPreviewAutoRetryConsumedState: MutableState<Boolean>,
    preparedSessionLeaseState: MutableState<PpcsSessionLease?>,
    route: LiveViewRoute,
    showPasswordErrorDialog: Ref.ObjectRef<() -> Unit>,
    option: LiveStreamOption,
) {
    // If the model has no preview config, there is no running preview to retune, so the call
    // returns without changing any state.
    val currentConfig = model.previewConfigOrNull ?: return
    // Picking the option that is already active does nothing; for example, a config with the same
    // level and stream as the option returns here before the single-flight lock is taken.
    if (currentConfig.level == option.level && currentConfig.stream == option.stream) return
    // While another switch holds the action, this request is dropped rather than queued. The
    // matching `release` sits in the `finally` below and is reached only on calls that got past
    // this point.
    if (!action.tryAcquire()) return

    // The model is told about the switch synchronously, before the coroutine starts, so the UI can
    // reflect it even while the launch is pending.
    model.onQualitySwitchStarted(option)
    scope.launch {
        try {
            // An active talk session is stopped before the stream changes. Any failure from
            // `stopTalking` is swallowed so it cannot abort the switch.
            if (model.uiState.value.isSpeaking) {
                runCatching { model.controller.stopTalking() }
            }

            // A null target config means the model rejected the command. The error is shown and
            // the coroutine ends, while the `finally` still releases the action.
            val targetConfig = model.onQualitySwitchCommandAccepted(option) ?: run {
                model.onPreviewError(
                    UiText.Resource(R.string.live_view_error_command_failed),
                )
                return@launch
            }

            // A thrown exception from `switchPreviewStream` is mapped to `Failure(CommandFailed)`.
            // As a result, both thrown and returned failures reach the fallback branch below.
            val result = runCatching {
                model.controller.switchPreviewStream(
                    option.level,
                    option.stream,
                )
            }.getOrDefault(
                LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed),
            )

            // Only an `AppResult.Success` counts as an in-place switch; every other result
            // triggers the fresh-session restart.
            if (result.toAppResult() is AppResult.Success) {
                // The started config now points at the target, and the frame flag is reset so the
                // timeout waits for a frame from the new stream rather than the old one.
                startedConfigState.value = targetConfig
                hasPreviewFrameState.value = false
                // The UI still shows listening, but the controller reports it disabled after the
                // switch, so the model is told that restoring audio failed.
                if (model.uiState.value.isListening && !model.controller.isListeningEnabled()) {
                    model.onListeningRestoreFailed()
                }
                // Any earlier start watchdog is cancelled before the new one is stored in the same
                // state, so at most one timeout tracks this preview and later cancels can reach
                // it.
                cancelPreviewStartWatchdog(previewStartWatchdogJobState)
                previewStartWatchdogJobState.value = scope.launch {
                        runQualitySwitchTimeout(
                            model,
                            targetConfig,
                            previewStartWatchdogJobState,
                            hasPreviewFrameState,
                            previewPausedForBackgroundState,
                            recreatePreviewHostOnResumeState,
                            startedConfigState,
                            previewResumeWatchdogJobState,
                            pendingResumeAfterSurfaceReadyState,
                            forceFreshSessionOnNextStartState,
                            activity,
                            lifecycleOwner,
                            currentStartAllowsAutoRetryState,
                            previewLifecycleJobState,
                            surfaceHostGenerationState,
                            surfaceReadyState,
                            glViewResumedState,
                            previewViewState,
                            renderTargetState,
                        )
                    }
            } else {
                // Setting `forceFreshSessionOnNextStart` and clearing the started config and frame
                // flag makes the following `startPreview` treat the preview as not yet started and
                // ask for a new session.
                model.onQualitySwitchFallbackRestarting(option)
                forceFreshSessionOnNextStartState.value = true
                startedConfigState.value = null
                hasPreviewFrameState.value = false
                // This is the same `startPreview` call as in `reloadPreview`, but here the model
                // is not reloaded and the pause and resume flags keep their current values.
                startPreview(
                    model,
                    scope,
                    startedConfigState,
                    routeResumedState,
                    previewViewState,
                    renderTargetState,
                    surfaceReadyState,
                    glViewResumedState,
                    forceFreshSessionOnNextStartState,
                    hasPreviewFrameState,
                    previewPausedForBackgroundState,
                    initialPreviewAutoRetryEligibleState,
                    initialPreviewAutoRetryConsumedState,
                    currentStartAllowsAutoRetryState,
                    preparedSessionLeaseState,
                    previewStartWatchdogJobState,
                    previewResumeWatchdogJobState,
                    route,
                    showPasswordErrorDialog,
                    surfaceHostGenerationState,
                    recreatePreviewHostOnResumeState,
                    pendingResumeAfterSurfaceReadyState,
                    activity,
                    lifecycleOwner,
                    previewLifecycleJobState,
                    true,
                    false,
                )
            }
        } finally {
            // Releasing in `finally` frees the action on success, on the early return, on the
            // fallback path and if any call in the block throws, so later switches are not
            // blocked.
            action.release()
        }
    }
}
