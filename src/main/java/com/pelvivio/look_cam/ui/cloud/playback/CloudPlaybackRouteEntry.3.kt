/*
 * Schedules and cancels the coroutine jobs that drive the cloud playback screen. Each job is kept
 * in a caller-owned MutableState, so the next call can cancel it before launching a replacement.
 * Every launch uses the supplied CoroutineScope. Timeline playback waits out a debounce before
 * trying to play. Controls auto-hide checks the playback state both before and after its delay.
 * The recording helpers write the plain recording states and then copy them into the chrome state.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Timers and delayed actions of the cloud playback route: timeline playback,
// player controls auto-hide, scrub-time hiding, and recording state.
internal fun scheduleTimelinePlayback(
    guard: CloudPlaybackRouteRunGuard,
    scope: CoroutineScope,
    pendingTimelinePlayJob: MutableState<Job?>,
    pendingTimelinePlaybackPosition: MutableState<CloudPlaybackTimelinePosition?>,
    timelinePlaybackDelayPassed: MutableState<Boolean>,
    vm: CloudPlaybackViewModel,
    uiState: State<CloudPlaybackUiState>,
    position: CloudPlaybackTimelinePosition,
) {
    // An inactive guard returns before any state is touched, so the existing pending job and
    // position stay as they are.
    if (!guard.isActive()) {
        return
    }
    // The previous pending job is dropped before the new position is stored. During a quick series
    // of calls, only the last position gets a playback attempt, once 420 ms pass with no newer
    // call.
    cancelPendingTimelinePlayback(pendingTimelinePlayJob, pendingTimelinePlaybackPosition, timelinePlaybackDelayPassed)
    writePendingTimelinePlaybackPosition(pendingTimelinePlaybackPosition, position)
    writePendingTimelinePlayJob(pendingTimelinePlayJob, scope.launch {
        // Short debounce before playback starts at the new timeline position.
        delay(420L)
        // The guard is checked again because the route can become inactive during the delay. The
        // job slot is still cleared, so it does not keep a finished job.
        if (!guard.isActive()) {
            writePendingTimelinePlayJob(pendingTimelinePlayJob, null)
            return@launch
        }
        // The delay flag is set first, because the attempt receives it along with the stored
        // position and uiState.
        writeTimelinePlaybackDelayPassed(timelinePlaybackDelayPassed, true)
        attemptPendingTimelinePlayback(guard, vm, pendingTimelinePlaybackPosition, timelinePlaybackDelayPassed, uiState)
        writePendingTimelinePlayJob(pendingTimelinePlayJob, null)
    })
}

internal fun schedulePlayerControlsAutoHide(
    scope: CoroutineScope,
    controlsAutoHideJob: MutableState<Job?>,
    prepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    isTimelineScrubbing: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    guard: CloudPlaybackRouteRunGuard,
    playerBuffering: MutableState<Boolean>,
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingStartRequest: MutableState<CloudPlaybackPlayRequest?>,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    surfaceHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    playerControlsVisible: MutableState<Boolean>,
    chromeState: MutableState<CloudPlaybackChromeState>,
) {
    // The old timer is cancelled even when no new one is scheduled. While playback is paused,
    // ended or being scrubbed, the controls therefore stay visible.
    cancelPlayerControlsAutoHide(controlsAutoHideJob)
    if (!readPrepared(prepared) || !readPlaying(isPlaying) || readPlaybackEnded(playbackEnded) || readTimelineScrubbing(isTimelineScrubbing)) {
        return
    }
    logRouteEvent(
        route,
        guard,
        prepared,
        isPlaying,
        playbackEnded,
        playerBuffering,
        currentRequest,
        pendingStartRequest,
        shouldResumePlaybackAfterBackground,
        surfaceReady,
        surfaceHostGeneration,
        previewView,
        renderTarget,
        "controls.autohide.schedule",
        "delayMs=3000",
    )
    writeControlsAutoHideJob(controlsAutoHideJob, scope.launch {
        delay(3000L)
        // The same four conditions are read again after 3000 ms. If playback paused, ended or
        // scrubbing began in the meantime, the controls are left visible.
        if (!readPrepared(prepared) || !readPlaying(isPlaying) || readPlaybackEnded(playbackEnded) || readTimelineScrubbing(isTimelineScrubbing)) {
            return@launch
        }
        // Both the separate visibility state and the chrome copy are set to false, so readers of
        // either see the same value.
        writePlayerControlsVisible(playerControlsVisible, false)
        updateChrome(chromeState) { it.copy(playerControlsVisible = false) }
        logRouteEvent(
            route,
            guard,
            prepared,
            isPlaying,
            playbackEnded,
            playerBuffering,
            currentRequest,
            pendingStartRequest,
            shouldResumePlaybackAfterBackground,
            surfaceReady,
            surfaceHostGeneration,
            previewView,
            renderTarget,
            "controls.autohide.fire",
        )
    })
}

internal fun hideScrubTime(chromeState: MutableState<CloudPlaybackChromeState>) {
    updateChrome(chromeState) {
        it.copy(scrubTimeText = null, timelineBubbleText = null)
    }
}

internal fun hideScrubTimeDelayed(
    scope: CoroutineScope,
    scrubTimeHideJob: MutableState<Job?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
) {
    // Each call restarts the 800 ms timer, so the scrub text disappears 800 ms after the most
    // recent call.
    readScrubTimeHideJob(scrubTimeHideJob)?.cancel()
    writeScrubTimeHideJob(scrubTimeHideJob, scope.launch {
        delay(800L)
        hideScrubTime(chromeState)
    })
}

/**
 * Copies the current recording flag and duration text into the chrome state. It must run after
 * either of them changes for the chrome to match.
 */
fun renderRecordingState(
    isRecording: MutableState<Boolean>,
    recordDuration: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>,
) {
    updateChrome(chromeState) {
        it.copy(
            isRecording = readRecording(isRecording),
            recordTimeText = readRecordDuration(recordDuration),
        )
    }
}

fun notifyLocalMediaChanged(
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    route: CloudPlaybackRoute,
) {
    // Drops the cached local media, then marks the route's device as dirty with reason
    // MutationSucceeded.
    repository.invalidateLocalMediaCache()
    store.markDirty(route.deviceId, PageRefreshReason.MutationSucceeded)
}

internal fun stopRecordTimer(
    finalDuration: String,
    recordTimerJob: MutableState<Job?>,
    isRecording: MutableState<Boolean>,
    recordDuration: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>,
) {
    // The timer job is cancelled and its slot cleared before the final duration is written, so a
    // pending tick cannot overwrite it.
    readRecordTimerJob(recordTimerJob)?.cancel()
    writeRecordTimerJob(recordTimerJob, null)
    writeRecording(isRecording, false)
    writeRecordDuration(recordDuration, finalDuration)
    renderRecordingState(isRecording, recordDuration, chromeState)
}

fun cancelBackgroundStopRecording(backgroundStopJob: MutableState<Job?>) {
    // When no job is stored, only the write that clears the slot has any effect.
    readBackgroundStopJob(backgroundStopJob)?.cancel()
    writeBackgroundStopJob(backgroundStopJob, null)
}
