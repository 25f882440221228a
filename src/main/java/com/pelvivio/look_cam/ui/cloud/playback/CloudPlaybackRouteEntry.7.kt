/*
 * Arms a one-shot, four-second watchdog that hands a stalled cloud playback run to
 * triggerPlaybackRecovery. When scheduled, it snapshots the guard's run generation, the current
 * play request, the first-frame counter and the last progress timestamp. After the delay, the
 * coroutine compares live values against those snapshots. A new run, a replaced request, ended
 * playback, an error, a newer frame or a later progress mark each make it exit quietly. Most
 * parameters are only passed through to the logger and to the recovery call.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Schedules a resume watchdog for playback: after a delay it checks whether playback is still stuck
// (same run, same request, no end, no error, no new frame, no progress) and, if so, triggers recovery.
internal fun schedulePlaybackResumeWatchdog(
    routePlaybackGuard: CloudPlaybackRouteRunGuard,
    lastPlaybackProgressMarkMsRef: AtomicLong,
    scope: CoroutineScope,
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    firstFrameGeneration: MutableIntState,
    playbackResumeWatchdogJob: MutableState<Job?>,
    route: CloudPlaybackRoute,
    prepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    playerBuffering: MutableState<Boolean>,
    pendingStartRequest: MutableState<CloudPlaybackPlayRequest?>,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    surfaceHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    playerErrorMessage: MutableState<String?>,
    vm: CloudPlaybackViewModel,
    isTimelineScrubbing: MutableState<Boolean>,
    timelineView: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    state: State<CloudPlaybackUiState>,
    playbackController: CloudEncryptedPlaybackController,
    backgroundStopRecordingJob: MutableState<Job?>,
    pendingTimelinePlayJob: MutableState<Job?>,
    pendingTimelinePlaybackPosition: MutableState<CloudPlaybackTimelinePosition?>,
    timelinePlaybackDelayPassed: MutableState<Boolean>,
    hidePlayerControlsJob: MutableState<Job?>,
    hideScrubTimeJob: MutableState<Job?>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    isRecording: MutableState<Boolean>,
    mediaRepository: MediaRepository,
    localMediaRefreshInvalidationStore: RefreshInvalidationStore,
    recordTimePlaceholder: String,
    recordTimerJob: MutableState<Job?>,
    recordTimeText: MutableState<String>,
    lastRenderedPlaybackTimelinePosition: MutableState<CloudPlaybackTimelinePosition?>,
    playbackUsesAbsoluteClock: MutableState<Boolean>,
    playerControlsVisible: MutableState<Boolean>,
    resources: Resources,
    timelineScaleName: MutableState<String>,
    reason: String
) {
    if (!routePlaybackGuard.isActive()) return
    // Like the inactive-guard check above, this returns before the cancel below, so any watchdog
    // already stored in playbackResumeWatchdogJob stays armed.
    val request = currentRequest.value ?: return
    // All three baselines are read before anything is launched, so progress made during the delay
    // shows up as a difference from these snapshots.
    val baselineRunGeneration = routePlaybackGuard.currentRunGeneration()
    val baselineGeneration = firstFrameGeneration.intValue
    val baselineProgressMarkMs = lastPlaybackProgressMarkMsRef.get()
    // The previous job is cancelled before the new one is stored, so a repeat call restarts the
    // four-second window with fresh baselines.
    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
    logRouteEvent(
        route, routePlaybackGuard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest,
        pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration,
        previewView, renderTarget, "watchdog.schedule",
        "reason=" + reason + " baselineRun=" + baselineRunGeneration + " baselineFrame=" + baselineGeneration +
            " baselineProgressMs=" + baselineProgressMarkMs + " requestSecond=" + request.startSecond
    )
    playbackResumeWatchdogJob.value = scope.launch {
        // delay is cancellable, so a watchdog cancelled during this wait ends here and never
        // reaches the checks or recovery.
        delay(4000L)
        // The reference is cleared before any check, so playbackResumeWatchdogJob no longer points
        // at this coroutine whether it exits early or goes on to recovery.
        playbackResumeWatchdogJob.value = null
        if (!routePlaybackGuard.isCurrentRun(baselineRunGeneration)) return@launch
        // The captured request is compared with != (equals), so a different current request, or
        // null, marks this watchdog as stale.
        if (currentRequest.value != request) return@launch
        if (playbackEnded.value) return@launch
        // A null or whitespace-only message counts as no error; any visible error is left for the
        // UI rather than retried here.
        if (!playerErrorMessage.value.isNullOrBlank()) return@launch
        // The check is strictly greater-than: with a baseline of 3, a live value of 4 means a new
        // first frame arrived and playback is alive, while 3 still counts as stuck.
        if (firstFrameGeneration.intValue > baselineGeneration) return@launch
        // Same rule for progress: with a baseline mark of 12000 ms, a live mark of 12500 exits,
        // but an unchanged 12000 falls through to recovery.
        if (lastPlaybackProgressMarkMsRef.get() > baselineProgressMarkMs) return@launch
        logRouteEvent(
            route, routePlaybackGuard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest,
            pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration,
            previewView, renderTarget, "watchdog.fire", "reason=" + reason
        )
        // The original reason is forwarded, and the already-cleared watchdog job state is passed
        // along with the rest of the route state.
        triggerPlaybackRecovery(
            routePlaybackGuard, vm, currentRequest, prepared, isTimelineScrubbing, timelineView, chromeState,
            state, playbackController, lastPlaybackProgressMarkMsRef, route, isPlaying, playbackEnded,
            playerBuffering, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady,
            surfaceHostGeneration, previewView, renderTarget, backgroundStopRecordingJob, pendingTimelinePlayJob,
            pendingTimelinePlaybackPosition, timelinePlaybackDelayPassed, hidePlayerControlsJob,
            playbackResumeWatchdogJob, hideScrubTimeJob, backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs, isRecording, mediaRepository,
            localMediaRefreshInvalidationStore, recordTimePlaceholder, recordTimerJob, recordTimeText,
            lastRenderedPlaybackTimelinePosition, playbackUsesAbsoluteClock, playerErrorMessage,
            firstFrameGeneration, scope, playerControlsVisible, resources, timelineScaleName, reason
        )
    }
}
