package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Watchdog for a quality switch: if no frame arrives within 12 s, stops the preview and rebuilds
 * its host.
 */
internal suspend fun runQualitySwitchTimeout(
    vm: LiveViewViewModel,
    acceptedConfig: LivePreviewConfig,
    previewStartWatchdogJob: MutableState<Job?>,
    hasPreviewFrame: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    recreatePreviewHostOnResume: MutableState<Boolean>,
    startedConfig: MutableState<LivePreviewConfig?>,
    previewResumeWatchdogJob: MutableState<Job?>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    activity: MainActivity,
    lifecycleOwner: LifecycleOwner,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    previewLifecycleJob: MutableState<Job?>,
    surfaceHostGeneration: MutableIntState,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
) {
    delay(12_000L)
    // Its own slot is cleared once the wait ends, whichever branch follows.
    setPreviewStartWatchdogJob(previewStartWatchdogJob, null)
    if (getHasPreviewFrame(hasPreviewFrame)) return

    // Restarting would be wrong here: an error is already shown, the app is backgrounded, or a
    // host rebuild is already due on resume.
    if (vm.uiState.value.isError) {
        return
    }
    if (getPreviewPausedForBackground(previewPausedForBackground)) {
        return
    }
    if (getRecreatePreviewHostOnResume(recreatePreviewHostOnResume)) {
        return
    }
    // A later switch changed the config and owns its own timeout, so this one stands down.
    if (getStartedConfig(startedConfig) != acceptedConfig) {
        return
    }

    // Pending resume work is dropped so it cannot race the restart below.
    cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
    setRecreatePreviewHostOnResume(recreatePreviewHostOnResume, false)
    setPendingResumeAfterSurfaceReady(pendingResumeAfterSurfaceReady, false)
    // The next start must not reuse the session that produced no frames.
    setForceFreshSessionOnNextStart(forceFreshSessionOnNextStart, true)
    vm.onPreviewRestarting()
    fullyStopPreview(
        activity = activity,
        vm = vm,
        lifecycleOwner = lifecycleOwner,
        previewStartWatchdogJob = previewStartWatchdogJob,
        previewResumeWatchdogJob = previewResumeWatchdogJob,
        currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
        previewPausedForBackground = previewPausedForBackground,
        pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
        hasPreviewFrame = hasPreviewFrame,
        startedConfig = startedConfig,
        previewLifecycleJob = previewLifecycleJob,
    )
    recreatePreviewHost(
        surfaceHostGeneration = surfaceHostGeneration,
        previewStartWatchdogJob = previewStartWatchdogJob,
        surfaceReady = surfaceReady,
        glViewResumed = glViewResumed,
        previewView = previewView,
        renderTarget = renderTarget,
        hasPreviewFrame = hasPreviewFrame,
        reason = "quality.switch.timeout",
    )
}
