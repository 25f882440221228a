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

private fun readDisplayView(state: MutableState<DisplayManagerView?>): DisplayManagerView? = state.value

private fun readYuvTarget(state: MutableState<YuvRenderTarget?>): YuvRenderTarget? = state.value

private fun readPreviewConfig(state: MutableState<LivePreviewConfig?>): LivePreviewConfig? = state.value

private fun readSessionLease(state: MutableState<PpcsSessionLease?>): PpcsSessionLease? = state.value

/**
 * The generation counter starts at 0 and only grows, by one per host recreation.
 */
private fun createGenerationState(): MutableIntState = mutableIntStateOf(0)

private fun readGeneration(state: MutableIntState): Int = state.intValue

private fun readSurfaceReady(state: MutableState<Boolean>): Boolean = state.value

private fun writeSurfaceReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSurfaceAttached(state: MutableState<Boolean>): Boolean = state.value

private fun writeSurfaceAttached(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readGlRenderResumed(state: MutableState<Boolean>): Boolean = state.value

private fun writeGlRenderResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHandledStartFailure(state: MutableState<Boolean>): Boolean = state.value

private fun writeHandledStartFailure(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The chrome starts visible, and auto-hide stays off until it is enabled.
 */
private fun createChromeVisibleState(): MutableState<Boolean> = mutableStateOf(true)

private fun readChromeVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeChromeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createChromeAutoHideEnabledState(): MutableState<Boolean> = mutableStateOf(false)

private fun readChromeAutoHideEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeChromeAutoHideEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDialogHandle(state: MutableState<AppDialogHandle?>): AppDialogHandle? = state.value

private fun readInputWireHydrated(state: MutableState<Boolean>): Boolean = state.value

private fun writeInputWireHydrated(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createFullscreenBackPendingState(): MutableState<Boolean> = mutableStateOf(false)

private fun readFullscreenBackPending(state: MutableState<Boolean>): Boolean = state.value

private fun writeFullscreenBackPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createGlRenderSuspendedState(): MutableState<Boolean> = mutableStateOf(false)

private fun readGlRenderSuspended(state: MutableState<Boolean>): Boolean = state.value

private fun writeGlRenderSuspended(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createPreviewResumePendingState(): MutableState<Boolean> = mutableStateOf(false)

private fun readPreviewResumePending(state: MutableState<Boolean>): Boolean = state.value

private fun writePreviewResumePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createPendingAlarmEventState(): MutableState<Boolean> = mutableStateOf(false)

private fun readPendingAlarmEvent(state: MutableState<Boolean>): Boolean = state.value

private fun writePendingAlarmEvent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createAlarmModeActiveState(): MutableState<Boolean> = mutableStateOf(false)

private fun readAlarmModeActive(state: MutableState<Boolean>): Boolean = state.value

private fun writeAlarmModeActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Auto-play starts enabled, unlike the other flags here, which start false.
 */
private fun createAutoPlayEnabledState(): MutableState<Boolean> = mutableStateOf(true)

private fun readAutoPlayEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeAutoPlayEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createVlcRecoveryAttemptedState(): MutableState<Boolean> = mutableStateOf(false)

private fun readVlcRecoveryAttempted(state: MutableState<Boolean>): Boolean = state.value

private fun writeVlcRecoveryAttempted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createFullscreenOpenState(): MutableState<Boolean> = mutableStateOf(false)

private fun readFullscreenOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeFullscreenOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createFullscreenSourceState(): MutableState<FullscreenEntrySource?> = mutableStateOf(null)

private fun readFullscreenSource(state: MutableState<FullscreenEntrySource?>): FullscreenEntrySource? = state.value

private fun createDestroyedThroughLifecycleState(): MutableState<Boolean> = mutableStateOf(false)

private fun readDestroyedThroughLifecycle(state: MutableState<Boolean>): Boolean = state.value

private fun writeDestroyedThroughLifecycle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readChromeAutoHideJob(state: MutableState<Job?>): Job? = state.value

private fun readPreviewLifecycleJob(state: MutableState<Job?>): Job? = state.value

private fun readPreviewResumeJob(state: MutableState<Job?>): Job? = state.value

private fun readPreviewStartJob(state: MutableState<Job?>): Job? = state.value

private fun readPreviewStartPending(state: MutableState<Boolean>): Boolean = state.value

private fun writePreviewStartPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Cancels any running job and clears the state; with no job stored only the clear happens.
 */
private fun cancelChromeAutoHide(state: MutableState<Job?>) {
    readChromeAutoHideJob(state)?.cancel()
    setChromeAutoHideJob(state, null)
}

private fun cancelPreviewLifecycleJob(state: MutableState<Job?>) {
    readPreviewLifecycleJob(state)?.cancel()
    setPreviewLifecycleJob(state, null)
}

private fun cancelPreviewResumeWatchdog(state: MutableState<Job?>) {
    readPreviewResumeJob(state)?.cancel()
    setPreviewResumeJob(state, null)
}

private fun cancelPreviewStartWatchdog(state: MutableState<Job?>) {
    readPreviewStartJob(state)?.cancel()
    setPreviewStartJob(state, null)
}

// Runs the block only after the previous lifecycle job has finished.
private fun launchPreviewLifecycleAction(
    scope: CoroutineScope,
    jobState: MutableState<Job?>,
    block: suspend () -> Unit
) {
    // Read before the new job is stored, so the new job waits on the one it replaces and lifecycle
    // actions run one at a time, in launch order.
    val previous = readPreviewLifecycleJob(jobState)
    val job = scope.launch {
        previous?.join()
        block()
    }
    // Stored so the next lifecycle action or stop joins this job rather than running alongside it.
    setPreviewLifecycleJob(jobState, job)
}

private fun schedulePreviewStop(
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
    // The watchdogs and pending flags are cleared at once on the caller's thread, so none of them
    // fires while the stop below is still waiting its turn.
    cancelPreviewStartWatchdog(previewStartJobState)
    cancelPreviewResumeWatchdog(previewResumeJobState)
    writePreviewStartPending(previewStartPendingState, false)
    writePreviewResumePending(previewResumePendingState, false)
    writeHandledStartFailure(handledStartFailureState, false)
    writeGlRenderSuspended(glRenderSuspendedState, false)
    // The screen may sleep again as soon as a stop is scheduled, not when the controller finishes
    // stopping.
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    model.onPreviewStopped()
    // With releaseConfig false the current preview config is kept while the controller is still
    // stopped.
    if (releaseConfig) {
        setPreviewConfig(previewConfigState, null)
    }
    // The controller is stopped on the IO dispatcher once the previous lifecycle job is done.
    val previousLifecycleJob = readPreviewLifecycleJob(previewLifecycleJobState)
    val job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        // A start or stop launched earlier finishes before this stop runs, so a late start cannot
        // follow the stop.
        previousLifecycleJob?.join()
        ServiceLocator.logger.d(
            "LiveViewRouteEntry",
            "preview.stop.begin reason=$reason thread=${Thread.currentThread().name}"
        )
        model.controller.stop()
        ServiceLocator.logger.d("LiveViewRouteEntry", "preview.stop.complete reason=$reason")
    }
    // Later lifecycle actions chain after this stop in the same way.
    setPreviewLifecycleJob(previewLifecycleJobState, job)
}

private fun recreatePreviewHost(
    generationState: MutableIntState,
    previewStartJobState: MutableState<Job?>,
    attachedState: MutableState<Boolean>,
    glRenderResumedState: MutableState<Boolean>,
    displayViewState: MutableState<DisplayManagerView?>,
    yuvTargetState: MutableState<YuvRenderTarget?>,
    glRenderSuspendedState: MutableState<Boolean>,
    reason: String
) {
    // The log shows the generation this call is about to set, e.g. 3 is logged as 4.
    ServiceLocator.logger.d(
        "LiveViewRouteEntry",
        "surface.host.recreate reason=$reason generation=${readGeneration(generationState) + 1}"
    )
    // Cancelled before the host is dropped, so no start watchdog outlives the host it was started
    // for.
    cancelPreviewStartWatchdog(previewStartJobState)
    setGeneration(generationState, readGeneration(generationState) + 1)
    // Attached and resumed are both reset, so resumePreviewHost does nothing until the new view is
    // attached again.
    writeSurfaceAttached(attachedState, false)
    writeGlRenderResumed(glRenderResumedState, false)
    setDisplayView(displayViewState, null)
    setYuvTarget(yuvTargetState, null)
    writeGlRenderSuspended(glRenderSuspendedState, false)
}

private fun resumePreviewHost(
    displayViewState: MutableState<DisplayManagerView?>,
    attachedState: MutableState<Boolean>,
    glRenderResumedState: MutableState<Boolean>,
    reason: String
) {
    // Does nothing while no display view exists.
    val view = readDisplayView(displayViewState) ?: return
    // Resumes at most once per attach: skipped when the surface is not attached or GL rendering
    // was already resumed.
    if (!readSurfaceAttached(attachedState) || readGlRenderResumed(glRenderResumedState)) return
    ServiceLocator.logger.d(
        "LiveViewRouteEntry",
        "surface.gl.resume reason=$reason view=${System.identityHashCode(view)}"
    )
    view.onResume()
    // A frame is requested right after resuming so the view draws without waiting for the next
    // frame.
    view.requestFrameRender()
    // Marked so repeat calls do not call onResume twice on the same view.
    writeGlRenderResumed(glRenderResumedState, true)
}
