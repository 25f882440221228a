/*
 * Holds the live-view screen's Compose state accessors and the helpers that stop, recreate and
 * resume the preview pipeline. Every value lives in a MutableState owned by the caller, and these
 * functions only create it with its default, read it, write it, or cancel a Job stored in it.
 * Preview lifecycle work is chained through one Job slot: launchPreviewLifecycleAction and
 * schedulePreviewStop each join the job found in that slot before running, so stop and start
 * actions run in call order. schedulePreviewStop resets flags on the calling thread and then stops
 * the controller on the IO dispatcher. recreatePreviewHost bumps a generation counter and drops
 * the surface references, and resumePreviewHost restarts GL rendering only when a view is stored,
 * attached and not already resumed.
 */
package com.pelvivio.look_cam.ui.device.live

import android.view.WindowManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reading .value here, as in every read helper below, records a snapshot read, so a composable
 * calling it recomposes when the value changes.
 */
internal fun readDisplayView(state: MutableState<DisplayManagerView?>): DisplayManagerView? = state.value

internal fun readYuvTarget(state: MutableState<YuvRenderTarget?>): YuvRenderTarget? = state.value

internal fun readPreviewConfig(state: MutableState<LivePreviewConfig?>): LivePreviewConfig? = state.value

internal fun readSessionLease(state: MutableState<PpcsSessionLease?>): PpcsSessionLease? = state.value

/**
 * Starts at 0 and only rises through recreatePreviewHost, so after two host recreations it reads
 * 2.
 */
internal fun createGenerationState(): MutableIntState = mutableIntStateOf(0)

internal fun readGeneration(state: MutableIntState): Int = state.intValue

internal fun readSurfaceReady(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSurfaceReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSurfaceAttached(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSurfaceAttached(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readGlRenderResumed(state: MutableState<Boolean>): Boolean = state.value

internal fun writeGlRenderResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readHandledStartFailure(state: MutableState<Boolean>): Boolean = state.value

internal fun writeHandledStartFailure(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The chrome starts visible, while auto-hide of that chrome starts disabled.
 */
internal fun createChromeVisibleState(): MutableState<Boolean> = mutableStateOf(true)

internal fun readChromeVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeChromeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createChromeAutoHideEnabledState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readChromeAutoHideEnabled(state: MutableState<Boolean>): Boolean = state.value

internal fun writeChromeAutoHideEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDialogHandle(state: MutableState<AppDialogHandle?>): AppDialogHandle? = state.value

internal fun readInputWireHydrated(state: MutableState<Boolean>): Boolean = state.value

internal fun writeInputWireHydrated(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFullscreenBackPendingState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readFullscreenBackPending(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFullscreenBackPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createGlRenderSuspendedState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readGlRenderSuspended(state: MutableState<Boolean>): Boolean = state.value

internal fun writeGlRenderSuspended(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createPreviewResumePendingState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readPreviewResumePending(state: MutableState<Boolean>): Boolean = state.value

internal fun writePreviewResumePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createPendingAlarmEventState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readPendingAlarmEvent(state: MutableState<Boolean>): Boolean = state.value

internal fun writePendingAlarmEvent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createAlarmModeActiveState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readAlarmModeActive(state: MutableState<Boolean>): Boolean = state.value

internal fun writeAlarmModeActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Auto-play defaults to true, unlike most flags here, which start false.
 */
internal fun createAutoPlayEnabledState(): MutableState<Boolean> = mutableStateOf(true)

internal fun readAutoPlayEnabled(state: MutableState<Boolean>): Boolean = state.value

internal fun writeAutoPlayEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createVlcRecoveryAttemptedState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readVlcRecoveryAttempted(state: MutableState<Boolean>): Boolean = state.value

internal fun writeVlcRecoveryAttempted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFullscreenOpenState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readFullscreenOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFullscreenOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Null means no fullscreen entry source has been recorded.
 */
internal fun createFullscreenSourceState(): MutableState<FullscreenEntrySource?> = mutableStateOf(null)

internal fun readFullscreenSource(state: MutableState<FullscreenEntrySource?>): FullscreenEntrySource? = state.value

internal fun createDestroyedThroughLifecycleState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readDestroyedThroughLifecycle(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDestroyedThroughLifecycle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readChromeAutoHideJob(state: MutableState<Job?>): Job? = state.value

internal fun readPreviewLifecycleJob(state: MutableState<Job?>): Job? = state.value

internal fun readPreviewResumeJob(state: MutableState<Job?>): Job? = state.value

internal fun readPreviewStartJob(state: MutableState<Job?>): Job? = state.value

internal fun readPreviewStartPending(state: MutableState<Boolean>): Boolean = state.value

internal fun writePreviewStartPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Cancel and then clear the slot so later reads see no job rather than a cancelled one; with an
 * empty slot the call only writes null again.
 */
internal fun cancelChromeAutoHide(state: MutableState<Job?>) {
    readChromeAutoHideJob(state)?.cancel()
    state.value = null
}

internal fun cancelPreviewLifecycleJob(state: MutableState<Job?>) {
    readPreviewLifecycleJob(state)?.cancel()
    state.value = null
}

internal fun cancelPreviewResumeWatchdog(state: MutableState<Job?>) {
    readPreviewResumeJob(state)?.cancel()
    state.value = null
}

internal fun cancelPreviewStartWatchdog(state: MutableState<Job?>) {
    readPreviewStartJob(state)?.cancel()
    state.value = null
}

// Runs the block only after the previous lifecycle job has finished.
internal fun launchPreviewLifecycleAction(
    scope: CoroutineScope,
    jobState: MutableState<Job?>,
    block: suspend () -> Unit
) {
    // The previous job is captured before launching so the new coroutine waits on the job that was
    // current at call time, never on itself.
    val previous = readPreviewLifecycleJob(jobState)
    val job = scope.launch {
        // If previous is null or already complete the block runs at once, and join does not
        // rethrow a failure of the previous job.
        previous?.join()
        block()
    }
    // Replacing the slot makes the next action wait on this one, so calls A, B, C run as A then B
    // then C.
    jobState.value = job
}

internal fun schedulePreviewStop(
    activity: MainActivity,
    model: LiveViewViewModel,
    lifecycleOwner: LifecycleOwner,
    previewStartJobState: MutableState<Job?>,
    previewResumeJobState: MutableState<Job?>,
    previewStartPendingState: MutableState<Boolean>,
    previewResumePendingState: MutableState<Boolean>,
    handledStartFailureState: MutableState<Boolean>,
    glRenderSuspendedState: MutableState<Boolean>,
    previewConfigState: MutableState<LivePreviewConfig?>,
    previewLifecycleJobState: MutableState<Job?>,
    reason: String,
    releaseConfig: Boolean = true
) {
    // Both watchdog jobs are cancelled before their pending flags are cleared, so neither is left
    // running against a preview being stopped.
    cancelPreviewStartWatchdog(previewStartJobState)
    cancelPreviewResumeWatchdog(previewResumeJobState)
    writePreviewStartPending(previewStartPendingState, false)
    writePreviewResumePending(previewResumePendingState, false)
    // Clearing the start-failure and GL-suspended flags lets the next start begin from a reset
    // state.
    writeHandledStartFailure(handledStartFailureState, false)
    writeGlRenderSuspended(glRenderSuspendedState, false)
    // Without this flag the screen may time out again once the preview is stopped.
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    model.onPreviewStopped()
    // With releaseConfig false the stored preview config stays in state across the stop.
    if (releaseConfig) {
        setPreviewConfig(previewConfigState, null)
    }
    // The controller is stopped on the IO dispatcher once the previous lifecycle job is done.
    val previousLifecycleJob = readPreviewLifecycleJob(previewLifecycleJobState)
    // The controller is stopped off the main thread, and the job belongs to lifecycleScope, so it
    // is cancelled when the owner's lifecycle is destroyed.
    val job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        previousLifecycleJob?.join()
        ServiceLocator.logger.d(
            "LiveViewRouteEntry",
            "preview.stop.begin reason=$reason thread=${Thread.currentThread().name}"
        )
        model.controller.stop()
        ServiceLocator.logger.d("LiveViewRouteEntry", "preview.stop.complete reason=$reason")
    }
    // Storing the stop job lets the next lifecycle action join it before starting.
    previewLifecycleJobState.value = job
}

internal fun recreatePreviewHost(
    generationState: MutableIntState,
    previewStartJobState: MutableState<Job?>,
    attachedState: MutableState<Boolean>,
    glRenderResumedState: MutableState<Boolean>,
    displayViewState: MutableState<DisplayManagerView?>,
    yuvTargetState: MutableState<YuvRenderTarget?>,
    glRenderSuspendedState: MutableState<Boolean>,
    reason: String
) {
    // The logged generation is computed as current plus one, so it matches the value written just
    // after the watchdog is cancelled.
    ServiceLocator.logger.d(
        "LiveViewRouteEntry",
        "surface.host.recreate reason=$reason generation=${readGeneration(generationState) + 1}"
    )
    cancelPreviewStartWatchdog(previewStartJobState)
    // For example, generation 3 becomes 4, giving the host built after this call a value distinct
    // from the one before.
    generationState.value = readGeneration(generationState) + 1
    writeSurfaceAttached(attachedState, false)
    writeGlRenderResumed(glRenderResumedState, false)
    // Together with attached and resumed set to false, clearing the view makes resumePreviewHost
    // return early until a new view is stored and attached.
    displayViewState.value = null
    yuvTargetState.value = null
    writeGlRenderSuspended(glRenderSuspendedState, false)
}

internal fun resumePreviewHost(
    displayViewState: MutableState<DisplayManagerView?>,
    attachedState: MutableState<Boolean>,
    glRenderResumedState: MutableState<Boolean>,
    reason: String
) {
    // Returns without effect when no view is stored, when the surface is not attached, or when GL
    // rendering is already resumed; only an attached, not-yet-resumed view proceeds.
    val view = readDisplayView(displayViewState) ?: return
    if (!readSurfaceAttached(attachedState) || readGlRenderResumed(glRenderResumedState)) return
    ServiceLocator.logger.d(
        "LiveViewRouteEntry",
        "surface.gl.resume reason=$reason view=${System.identityHashCode(view)}"
    )
    // The view is resumed first and then asked for a frame, so a frame render is requested right
    // after rendering restarts.
    view.onResume()
    view.requestFrameRender()
    // Setting the flag turns repeat calls into no-ops until recreatePreviewHost clears it.
    writeGlRenderResumed(glRenderResumedState, true)
}
