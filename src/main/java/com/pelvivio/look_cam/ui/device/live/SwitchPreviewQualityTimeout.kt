/*
 * Acts as a watchdog for a quality switch. After LIVE_VIEW_START_TIMEOUT_MS it checks whether the
 * switch is still pending without a frame, and if so it forces a full restart of the preview. If a
 * frame arrived, or the preview is in error, paused for background, already marked for host
 * recreation, or running a different config, it returns without acting. Otherwise it cancels the
 * resume watchdog, resets the resume flags, asks for a fresh session on the next start, tells the
 * view model a restart is under way, fully stops the preview and then recreates the host.
 */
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
    // If the coroutine is cancelled during this delay, nothing below runs, so the restart only
    // happens when the timeout actually elapses.
    delay(LIVE_VIEW_START_TIMEOUT_MS)
    // Cleared before the guards, so the slot is emptied on every path once the delay has elapsed.
    previewStartWatchdogJob.value = null
    if (hasPreviewFrame.value) return

    if (vm.uiState.value.isError) {
        return
    }
    if (previewPausedForBackground.value) {
        return
    }
    if (recreatePreviewHostOnResume.value) {
        return
    }
    // Compared by equality. If a different config has been started since this switch was accepted,
    // this timeout no longer applies.
    if (startedConfig.value != acceptedConfig) {
        return
    }

    cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
    recreatePreviewHostOnResume.value = false
    pendingResumeAfterSurfaceReady.value = false
    // Makes the next start open a new session instead of reusing the current one.
    forceFreshSessionOnNextStart.value = true
    vm.onPreviewRestarting()
    // The preview is fully stopped before the host is recreated, so the rebuild never overlaps a
    // running preview.
    fullyStopPreview(
        activity,
        vm,
        lifecycleOwner,
        previewStartWatchdogJob,
        previewResumeWatchdogJob,
        currentStartAllowsAutoRetry,
        previewPausedForBackground,
        pendingResumeAfterSurfaceReady,
        hasPreviewFrame,
        startedConfig,
        previewLifecycleJob,
    )
    // Rebuilds the host through the generation counter, passing "quality.switch.timeout" as the
    // reason label.
    recreatePreviewHost(
        surfaceHostGeneration,
        previewStartWatchdogJob,
        surfaceReady,
        glViewResumed,
        previewView,
        renderTarget,
        hasPreviewFrame,
        "quality.switch.timeout",
    )
}
