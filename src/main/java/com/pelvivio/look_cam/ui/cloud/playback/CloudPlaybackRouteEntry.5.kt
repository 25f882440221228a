/*
 * Top-level helpers for the cloud playback screen that act on Compose state holders passed in by
 * the caller and keep no state of their own. They stop an in-progress recording when the app goes
 * to the background, sync the controller's listening flag with mute, and keep the play,
 * controls-visibility and fullscreen flags aligned with the matching fields of
 * CloudPlaybackChromeState. Each flag write is paired with an updateChrome call so the separate
 * MutableState and the chrome copy do not drift apart. Paths that reveal controls during playback
 * re-arm the auto-hide timer; pausing and leaving fullscreen cancel it.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches at most one background job that finishes the current recording, passing false as
 * finishRecording's last argument. It does nothing once the guard is inactive. It logs a skip when
 * nothing is recording or an earlier stop job is still running, so calls arriving while a stop is
 * running are dropped rather than queued.
 */
internal fun stopRecordingForBackgroundIfNeeded(
    guard: CloudPlaybackRouteRunGuard,
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    prepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    playerBuffering: MutableState<Boolean>,
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingStartRequest: MutableState<CloudPlaybackPlayRequest?>,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    surfaceHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    backgroundStopRecordingJob: MutableState<Job?>,
    controller: CloudEncryptedPlaybackController,
    resources: Resources,
    context: Context,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    recordTimePlaceholder: String,
    recordTimerJob: MutableState<Job?>,
    recordTimeText: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>
) {
    if (!guard.isActive()) {
        return
    }
    if (!readIsRecording(isRecording)) {
        logRouteEvent(route, guard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "background.record.skip", "reason=not_recording")
        return
    }
    // Tests isActive rather than non-null, so a finished job still held in the state does not
    // block a new stop.
    if (readBackgroundStopRecordingJob(backgroundStopRecordingJob)?.isActive == true) {
        logRouteEvent(route, guard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "background.record.skip", "reason=already_running")
        return
    }
    logRouteEvent(route, guard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "background.record.start")
    // The Job returned by launch is stored so the check above can see it. The finally block logs
    // completion and clears the slot even when finishRecording throws or the coroutine is
    // cancelled.
    writeBackgroundStopRecordingJob(
        backgroundStopRecordingJob,
        scope.launch {
            try {
                finishRecording(guard, controller, resources, context, route, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, repository, store, recordTimePlaceholder, recordTimerJob, isRecording, recordTimeText, chromeState, false)
            } finally {
                logRouteEvent(route, guard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "background.record.complete")
                // Clearing to null lets the next trip to the background start a fresh stop.
                writeBackgroundStopRecordingJob(backgroundStopRecordingJob, null)
            }
        }
    )
}

/**
 * Listening is the inverse of mute, so isMuted true turns listening off. Nothing reaches the
 * controller once the guard reports inactive.
 */
internal fun applyAudioState(
    guard: CloudPlaybackRouteRunGuard,
    controller: CloudEncryptedPlaybackController,
    isMuted: MutableState<Boolean>
) {
    if (!guard.isActive()) {
        return
    }
    controller.setListening(!readIsMuted(isMuted))
}

/**
 * Applies a play or pause change to both the isPlaying state and the chrome copy. Playing arms the
 * controls auto-hide. Pausing cancels it and sets controls visible in both controlsVisible and
 * chrome, so paused playback shows controls with no hide pending.
 */
internal fun renderPlayState(
    isPlaying: MutableState<Boolean>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    scope: CoroutineScope,
    autoHideJob: MutableState<Job?>,
    prepared: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    playerBuffering: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    guard: CloudPlaybackRouteRunGuard,
    shouldResume: MutableState<Boolean>,
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingStartRequest: MutableState<CloudPlaybackPlayRequest?>,
    surfaceReady: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
    surfaceHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    controlsVisible: MutableState<Boolean>,
    playing: Boolean
) {
    // Written before scheduling, since the scheduler is handed this same isPlaying state.
    writeIsPlaying(isPlaying, playing)
    updateChrome(chromeState) {
        playingChrome(
            playing = playing,
            chrome = it
        )
    }
    if (playing) {
        schedulePlayerControlsAutoHide(scope, autoHideJob, prepared, isPlaying, playbackEnded, playerBuffering, route, guard, shouldResume, currentRequest, pendingStartRequest, surfaceReady, isFullscreen, surfaceHostGeneration, previewView, renderTarget, controlsVisible, chromeState)
        return
    }
    // Cancelled first so a hide job armed during playback cannot hide the controls made visible
    // just below.
    cancelPlayerControlsAutoHide(autoHideJob)
    writeControlsVisible(controlsVisible, true)
    updateChrome(chromeState, ::pausedChrome)
}

/**
 * Pure copy that changes only isPlaying; used as the updateChrome transform in renderPlayState.
 */
internal fun playingChrome(
    playing: Boolean,
    chrome: CloudPlaybackChromeState
): CloudPlaybackChromeState {
    return chrome.copy(
        isPlaying = playing
    )
}

/**
 * Sets only playerControlsVisible to true, mirroring the controlsVisible write made next to it in
 * renderPlayState.
 */
internal fun pausedChrome(
    chrome: CloudPlaybackChromeState
): CloudPlaybackChromeState {
    return chrome.copy(
        playerControlsVisible = true
    )
}

/**
 * Keeps controlsVisible and the chrome's playerControlsVisible in step. It neither schedules nor
 * cancels auto-hide, so callers manage the timer.
 */
internal fun setPlayerControlsVisible(
    controlsVisible: MutableState<Boolean>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    visible: Boolean
) {
    writeControlsVisible(controlsVisible, visible)
    updateChrome(chromeState) {
        controlsVisibleChrome(
            visible = visible,
            chrome = it
        )
    }
}

internal fun controlsVisibleChrome(
    visible: Boolean,
    chrome: CloudPlaybackChromeState
): CloudPlaybackChromeState {
    return chrome.copy(
        playerControlsVisible = visible
    )
}

/**
 * True when a request is already set, or when the timeline for the day from currentDisplayDay is
 * not stale and holds at least one segment. Because && binds tighter than ||, request null, not
 * stale and 3 segments gives true, while request null and stale gives false whatever the segment
 * count.
 */
internal fun hasPlaybackTarget(
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    prepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    timelineView: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    uiState: State<CloudPlaybackUiState>
): Boolean {
    val displayDay = currentDisplayDay(currentRequest, prepared, isPlaying, timelineView, chromeState, uiState)
    return readCurrentRequest(currentRequest) != null ||
        !isTimelineContentStale(uiState, displayDay) && readUiState(uiState).segments.isNotEmpty()
}

/**
 * Fullscreen is offered only when the UI state is not loading and hasPlaybackTarget holds, so a
 * non-null request still yields false while loading.
 */
internal fun canUseFullscreen(
    uiState: State<CloudPlaybackUiState>,
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    prepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    timelineView: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>
): Boolean {
    return !readUiState(uiState).isLoading &&
        hasPlaybackTarget(currentRequest, prepared, isPlaying, timelineView, chromeState, uiState)
}

/**
 * Treats a touch as interaction: controls are shown, and the auto-hide is rescheduled only while
 * playing. When paused, no timer is armed here.
 */
internal fun resetPlayerControlsAutoHideAfterInteraction(
    controlsVisible: MutableState<Boolean>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    isPlaying: MutableState<Boolean>,
    scope: CoroutineScope,
    autoHideJob: MutableState<Job?>,
    prepared: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    playerBuffering: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    guard: CloudPlaybackRouteRunGuard,
    shouldResume: MutableState<Boolean>,
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingStartRequest: MutableState<CloudPlaybackPlayRequest?>,
    surfaceReady: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
    surfaceHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>
) {
    setPlayerControlsVisible(controlsVisible, chromeState, true)
    if (readIsPlaying(isPlaying)) {
        schedulePlayerControlsAutoHide(scope, autoHideJob, prepared, isPlaying, playbackEnded, playerBuffering, route, guard, shouldResume, currentRequest, pendingStartRequest, surfaceReady, isFullscreen, surfaceHostGeneration, previewView, renderTarget, controlsVisible, chromeState)
    }
}

/**
 * Switches between inline and fullscreen layouts, and showControls decides whether the switch
 * reveals the controls.
 */
internal fun setFullscreenUi(
    isFullscreen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    isPlaying: MutableState<Boolean>,
    scope: CoroutineScope,
    autoHideJob: MutableState<Job?>,
    prepared: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    playerBuffering: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    guard: CloudPlaybackRouteRunGuard,
    shouldResume: MutableState<Boolean>,
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingStartRequest: MutableState<CloudPlaybackPlayRequest?>,
    surfaceReady: MutableState<Boolean>,
    fullscreenUiShown: MutableState<Boolean>,
    surfaceHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    uiState: State<CloudPlaybackUiState>,
    fullscreen: Boolean,
    showControls: Boolean = true
) {
    // When the same mode is requested again, only a fullscreen request with showControls counts as
    // interaction and refreshes the controls. Otherwise nothing changes, including chrome.
    if (readIsFullscreen(isFullscreen) == fullscreen) {
        if (fullscreen && showControls) {
            resetPlayerControlsAutoHideAfterInteraction(controlsVisible, chromeState, isPlaying, scope, autoHideJob, prepared, playbackEnded, playerBuffering, route, guard, shouldResume, currentRequest, pendingStartRequest, surfaceReady, fullscreenUiShown, surfaceHostGeneration, previewView, renderTarget)
        }
        return
    }
    writeIsFullscreen(isFullscreen, fullscreen)
    // With showControls false, the controls keep their current visibility, but leaving fullscreen
    // still cancels any pending hide.
    if (showControls) {
        setPlayerControlsVisible(controlsVisible, chromeState, true)
    } else if (!fullscreen) {
        cancelPlayerControlsAutoHide(autoHideJob)
    }
    // fullscreenChromeUpdate also receives uiState, so the chrome result can depend on it as well
    // as on the new mode.
    updateChrome(chromeState) { fullscreenChromeUpdate(fullscreen, uiState, it) }
    // The timer outcome depends on the case. Entering fullscreen while playing arms the timer with
    // showControls or cancels it without. Leaving fullscreen always cancels it, and entering while
    // paused leaves it as is. For example, fullscreen true, playing and showControls false
    // cancels, so the controls stay as they were with no hide pending.
    if (fullscreen && readIsPlaying(isPlaying)) {
        if (showControls) {
            schedulePlayerControlsAutoHide(scope, autoHideJob, prepared, isPlaying, playbackEnded, playerBuffering, route, guard, shouldResume, currentRequest, pendingStartRequest, surfaceReady, fullscreenUiShown, surfaceHostGeneration, previewView, renderTarget, controlsVisible, chromeState)
        } else {
            cancelPlayerControlsAutoHide(autoHideJob)
        }
    } else if (!fullscreen) {
        cancelPlayerControlsAutoHide(autoHideJob)
    }
}
