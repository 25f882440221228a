/*
 * Helpers for the cloud playback route: they read and write the route's shared Compose state
 * holders and the activity orientation, decide what the back key does, and move the timeline as
 * playback advances. The caller owns all state, which arrives as separate MutableState parameters.
 * Timeline updates come either from elapsed play time or from the displayed frame's timestamp.
 * Both paths go through one deduplicating renderer, and each is gated by the route run guard.
 * Stopping inline playback cancels the guard's current run, then resets jobs, the player, flags
 * and the timeline in a fixed order. Recovery captures the current position first, then stops and
 * replays from that position.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 进入全屏时收起控件；退出全屏且不在加载中时显示控件，同时记录全屏状态。
 */
internal fun fullscreenChromeUpdate(
    targetFullscreen: Boolean,
    uiState: State<CloudPlaybackUiState>,
    chrome: CloudPlaybackChromeState,
): CloudPlaybackChromeState {
    // Controls appear only when leaving fullscreen and nothing is loading. For example, exiting
    // fullscreen while isLoading is true still leaves playerControlsVisible false. Only these two
    // fields change; the rest of the chrome is copied unchanged.
    return chrome.copy(
        playerControlsVisible = !targetFullscreen && !uiStateOf(uiState).isLoading,
        isFullscreen = targetFullscreen,
    )
}

/**
 * Thin delegate to isFullscreenActive, called with the requested-fullscreen holder. It adds no
 * logic of its own.
 */
internal fun readFullscreenActive(requestedFullscreenState: MutableState<Boolean>): Boolean {
    return isFullscreenActive(requestedFullscreenState)
}

/**
 * Forwards every argument unchanged to setFullscreenUi. The call lists chromeState ahead of
 * pausedState, unlike this function's own parameter order, so keep the positions aligned when
 * editing either signature.
 */
internal fun applyFullscreenUi(
    requestedFullscreenState: MutableState<Boolean>,
    secondaryFlagState: MutableState<Boolean>,
    pausedState: MutableState<Boolean>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    scope: CoroutineScope,
    controlsAutoHideJobState: MutableState<Job?>,
    playingState: MutableState<Boolean>,
    mutedState: MutableState<Boolean>,
    scrubHeldState: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    guard: CloudPlaybackRouteRunGuard,
    bufferingState: MutableState<Boolean>,
    playRequestState: MutableState<CloudPlaybackPlayRequest?>,
    pendingPlayRequestState: MutableState<CloudPlaybackPlayRequest?>,
    timerRunningState: MutableState<Boolean>,
    extraFlagState: MutableState<Boolean>,
    routeCounterState: MutableIntState,
    displayViewState: MutableState<DisplayManagerView?>,
    renderTargetState: MutableState<YuvRenderTarget?>,
    uiState: State<CloudPlaybackUiState>,
    currentRequestedFullscreen: Boolean,
    targetFullscreen: Boolean,
) {
    setFullscreenUi(
        requestedFullscreenState,
        secondaryFlagState,
        chromeState,
        pausedState,
        scope,
        controlsAutoHideJobState,
        playingState,
        mutedState,
        scrubHeldState,
        route,
        guard,
        bufferingState,
        playRequestState,
        pendingPlayRequestState,
        timerRunningState,
        extraFlagState,
        routeCounterState,
        displayViewState,
        renderTargetState,
        uiState,
        currentRequestedFullscreen,
        targetFullscreen,
    )
}

/**
 * Each read and write wrapper from here to writeRetrying calls exactly one helper and adds no
 * checks or side effects of its own.
 */
internal fun readControlsVisible(controlsVisibleState: MutableState<Boolean>): Boolean {
    return isControlsVisible(controlsVisibleState)
}

internal fun writeControlsVisible(controlsVisibleState: MutableState<Boolean>, value: Boolean) {
    setControlsVisible(controlsVisibleState, value)
}

internal fun readFullscreenSource(fullscreenSourceState: MutableState<FullscreenEntrySource>): FullscreenEntrySource {
    return fullscreenSourceOf(fullscreenSourceState)
}

internal fun writeFullscreenSource(fullscreenSourceState: MutableState<FullscreenEntrySource>, value: FullscreenEntrySource) {
    setFullscreenSource(fullscreenSourceState, value)
}

internal fun readRetrying(retryingState: MutableState<Boolean>): Boolean {
    return isRetrying(retryingState)
}

internal fun writeRetrying(retryingState: MutableState<Boolean>, retrying: Boolean) {
    setRetrying(retryingState, retrying)
}

/**
 * Returns the Activity's requestedOrientation, which is one of the
 * ActivityInfo.SCREEN_ORIENTATION_* values.
 */
internal fun readRequestedOrientation(activity: MainActivity): Int {
    return activity.requestedOrientation
}

/**
 * Setting requestedOrientation on an Activity can rotate the screen and trigger a configuration
 * change.
 */
internal fun writeRequestedOrientation(activity: MainActivity, orientation: Int) {
    activity.requestedOrientation = orientation
}

/**
 * The orientation controller gets the chance to match the fullscreen state to the given
 * orientation value.
 */
internal fun syncFullscreenForOrientation(controller: PlaybackFullscreenOrientationController, orientation: Int) {
    controller.syncFullscreenForOrientation(orientation)
}

internal fun requestEnterFullscreen(controller: PlaybackFullscreenOrientationController) {
    controller.requestEnterFullscreen()
}

internal fun requestExitFullscreen(controller: PlaybackFullscreenOrientationController) {
    controller.requestExitFullscreen()
}

/**
 * Each back press triggers at most one action, in priority order: an open dialog consumes it
 * first. Otherwise active fullscreen is exited rather than leaving the route. Only then does the
 * route's own back handler run.
 */
private fun handleBack(
    activity: MainActivity,
    handleRouteBack: () -> Unit,
    requestedFullscreenState: MutableState<Boolean>,
    fullscreenOrientation: PlaybackFullscreenOrientationController,
) {
    if (consumeDialogBackIfNeeded(activity)) {
        return
    }

    if (isFullscreenActive(requestedFullscreenState)) {
        requestExitFullscreen(fullscreenOrientation)
        return
    }

    handleRouteBack()
}

/**
 * Writes the buffering flag and the chrome's playerBuffering together, so the two always match.
 * Use this rather than setting either one alone.
 */
internal fun setBufferingVisible(
    bufferingState: MutableState<Boolean>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    visible: Boolean,
) {
    setBufferingFlag(bufferingState, visible)
    updateChrome(chromeState) { it.copy(playerBuffering = visible) }
}

/**
 * The position is stored before the presentation is applied. The deduplicating caller compares
 * against this stored value on the next update. scrubTimeText is null because this path reflects
 * playback, not a user drag.
 */
private fun renderTimelinePosition(
    guard: CloudPlaybackRouteRunGuard,
    playback: CloudPlaybackViewModel,
    timelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    resources: Resources,
    chromeState: MutableState<CloudPlaybackChromeState>,
    scrubHeldState: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
    pausedState: MutableState<Boolean>,
    timelineLabelState: MutableState<String>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    position: CloudPlaybackTimelinePosition,
) {
    if (!guard.isActive()) return
    val coercedPosition = position.coerce()
    setTimelinePositionValue(timelinePositionState, coercedPosition)
    applyTimelinePresentation(
        resources,
        chromeState,
        scrubHeldState,
        uiState,
        pausedState,
        timelineLabelState,
        coercedPosition.day,
        coercedPosition.second,
        scrubTimeText = null,
    )
    // The timeline view may not exist yet; in that case only the state and label update.
    timelineViewOf(timelineViewState)?.setCurrentSecond(coercedPosition.second)
    // When the coerced position lands on a different day than the UI shows, the view model is
    // asked to sync. Playback that crosses into another day thus switches the displayed day.
    if (coercedPosition.day != uiStateOf(uiState).day) {
        playback.syncPlaybackTimelinePosition(coercedPosition)
    }
}

/**
 * The incoming position is coerced before comparing it with the last rendered one. Two raw
 * positions that coerce to the same value therefore cause no second render.
 */
private fun renderPlaybackTimelinePositionIfChanged(
    timelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    guard: CloudPlaybackRouteRunGuard,
    playback: CloudPlaybackViewModel,
    resources: Resources,
    chromeState: MutableState<CloudPlaybackChromeState>,
    scrubHeldState: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
    pausedState: MutableState<Boolean>,
    timelineLabelState: MutableState<String>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    position: CloudPlaybackTimelinePosition,
) {
    val coercedPosition = position.coerce()
    if (lastTimelinePosition(timelinePositionState) == coercedPosition) return
    renderTimelinePosition(
        guard,
        playback,
        timelinePositionState,
        resources,
        chromeState,
        scrubHeldState,
        uiState,
        pausedState,
        timelineLabelState,
        timelineViewState,
        coercedPosition,
    )
}

/**
 * Progress from elapsed time is ignored while the user is dragging the timeline or the scrub is
 * held. This keeps playback from pulling the cursor out from under the user.
 */
internal fun updateTimelineProgressFromElapsed(
    guard: CloudPlaybackRouteRunGuard,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    scrubHeldState: MutableState<Boolean>,
    playRequestState: MutableState<CloudPlaybackPlayRequest?>,
    uiState: State<CloudPlaybackUiState>,
    selectedSecondState: MutableIntState,
    timelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    playback: CloudPlaybackViewModel,
    resources: Resources,
    chromeState: MutableState<CloudPlaybackChromeState>,
    pausedState: MutableState<Boolean>,
    timelineLabelState: MutableState<String>,
    elapsed: Long,
) {
    if (!guard.isActive()) return
    if (timelineViewOf(timelineViewState)?.isUserScrubbing == true) return
    if (isScrubHeld(scrubHeldState)) return

    // elapsed is in milliseconds and the fallback truncates it to whole seconds. For example,
    // selected second 3600 with elapsed 2500 gives absolute second 3602, which is then turned into
    // a scrub position on the UI's current day.
    val playRequest = playRequestOf(playRequestState)
    // 没有播放请求可换算时，按已选秒数加上已播放时长推算位置
    val position = playRequest?.let { it.timelinePositionFor(elapsed) }
        ?: cloudPlaybackTimelinePositionForScrub(
            uiStateOf(uiState).day,
            cloudPlaybackTimelineScrubPositionFromAbsoluteSecond(
                selectedSecondOf(selectedSecondState) + (elapsed / 1000L).toInt(),
            ),
        )

    // The result goes through the deduplicating renderer, so frequent elapsed ticks within the
    // same second do not re-render.
    renderPlaybackTimelinePositionIfChanged(
        timelinePositionState,
        guard,
        playback,
        resources,
        chromeState,
        scrubHeldState,
        uiState,
        pausedState,
        timelineLabelState,
        timelineViewState,
        position,
    )
}

/**
 * 根据当前显示帧的时间戳（毫秒）更新时间轴位置。
 */
internal fun updateTimelineProgressFromDisplayTimestamp(
    guard: CloudPlaybackRouteRunGuard,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    scrubHeldState: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
    timelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    playback: CloudPlaybackViewModel,
    resources: Resources,
    chromeState: MutableState<CloudPlaybackChromeState>,
    pausedState: MutableState<Boolean>,
    timelineLabelState: MutableState<String>,
    displayTimestampMs: Long,
) {
    // Same scrubbing and run-guard gates as the elapsed-time path. The timestamp is read as epoch
    // milliseconds and mapped onto the UI's current day.
    if (!guard.isActive()) return
    if (timelineViewOf(timelineViewState)?.isUserScrubbing == true) return
    if (isScrubHeld(scrubHeldState)) return
    // Zero or negative timestamps are dropped, so a frame without a timestamp leaves the timeline
    // where it is.
    if (displayTimestampMs <= 0L) return

    renderPlaybackTimelinePositionIfChanged(
        timelinePositionState,
        guard,
        playback,
        resources,
        chromeState,
        scrubHeldState,
        uiState,
        pausedState,
        timelineLabelState,
        timelineViewState,
        cloudPlaybackTimelinePositionFromEpochMillis(
            displayTimestampMs,
            uiStateOf(uiState).day,
        ),
    )
}

/**
 * 停止内联播放，并重置播放、录制与时间轴相关状态。
 */
internal fun stopInlinePlayback(
    guard: CloudPlaybackRouteRunGuard,
    player: CloudEncryptedPlaybackController,
    elapsedCounter: AtomicLong,
    route: CloudPlaybackRoute,
    playingState: MutableState<Boolean>,
    pausedState: MutableState<Boolean>,
    mutedState: MutableState<Boolean>,
    bufferingState: MutableState<Boolean>,
    playRequestState: MutableState<CloudPlaybackPlayRequest?>,
    pendingPlayRequestState: MutableState<CloudPlaybackPlayRequest?>,
    timerRunningState: MutableState<Boolean>,
    extraFlagState: MutableState<Boolean>,
    routeCounterState: MutableIntState,
    displayViewState: MutableState<DisplayManagerView?>,
    renderTargetState: MutableState<YuvRenderTarget?>,
    backgroundStopRecordingJobState: MutableState<Job?>,
    pendingTimelinePlaybackJobState: MutableState<Job?>,
    pendingTimelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    pendingTimelinePlaybackState: MutableState<Boolean>,
    controlsAutoHideJobState: MutableState<Job?>,
    resumeWatchdogJobState: MutableState<Job?>,
    resumeJobState: MutableState<Job?>,
    resumePendingState: MutableState<Boolean>,
    elapsedMillisState: MutableLongState,
    recordingState: MutableState<Boolean>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    recordName: String,
    recordTimerJobState: MutableState<Job?>,
    recordTimeTextState: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    timelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    seekingState: MutableState<Boolean>,
    recordLabelState: MutableState<String?>,
    counterState: MutableIntState,
    scope: CoroutineScope,
    scrubHeldState: MutableState<Boolean>,
    playStateFlag: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
    resources: Resources,
    timelineLabelState: MutableState<String>,
    clearRequest: Boolean,
) {
    // Logged before anything is reset, with clearRequest in the event detail.
    logRouteEvent(
        route,
        guard,
        playingState,
        pausedState,
        mutedState,
        bufferingState,
        playRequestState,
        pendingPlayRequestState,
        timerRunningState,
        extraFlagState,
        routeCounterState,
        displayViewState,
        renderTargetState,
        "play.stop",
        "clearRequest=$clearRequest",
    )
    // The guard's current run is cancelled first, ahead of the job cancellations and
    // player.stop(). The callbacks in this file check guard.isActive() before acting.
    guard.cancelCurrentRun()
    cancelBackgroundStopRecording(backgroundStopRecordingJobState)
    cancelPendingTimelinePlayback(pendingTimelinePlaybackJobState, pendingTimelinePositionState, pendingTimelinePlaybackState)
    cancelPlayerControlsAutoHide(controlsAutoHideJobState)
    cancelPlaybackResumeWatchdog(resumeWatchdogJobState)
    currentJobOf(resumeJobState)?.cancel()
    setResumePending(resumePendingState, false)
    setElapsedMillis(elapsedMillisState, 0L)
    setTimerRunning(timerRunningState, false)
    // Local media listeners are notified only if a recording was in progress. This check runs
    // before stopRecordTimer, which is handed recordingState.
    if (isRecording(recordingState)) {
        notifyLocalMediaChanged(repository, store, route)
    }
    stopRecordTimer(recordName, recordTimerJobState, recordingState, recordTimeTextState, chromeState)
    // Clearing the stored position to null means no coerced position can equal it. The first
    // timeline update after a restart is therefore always rendered.
    setTimelinePositionValue(timelinePositionState, null)
    player.stop()
    setPlaying(playingState, false)
    setPaused(pausedState, false)
    setMuted(mutedState, false)
    setScrubHeld(seekingState, false)
    // With clearRequest false, the current and pending play requests survive, so the same request
    // can be started again. Recovery passes true.
    if (clearRequest) {
        setPlayRequest(playRequestState, null)
        setPendingRequest(pendingPlayRequestState, null)
    }
    setRecordLabel(recordLabelState, null)
    // The elapsed counter is zeroed so a later elapsed-based progress update starts counting from
    // zero.
    elapsedCounter.set(0L)
    setSelectedSecond(counterState, 0)
    // Hides buffering through the helper, so the flag and the chrome stay in sync.
    setBufferingVisible(bufferingState, chromeState, false)
    // Re-renders the play controls with false, so the chrome shows the stopped state after all the
    // flags above have been cleared.
    renderPlayState(
        pausedState,
        chromeState,
        scope,
        controlsAutoHideJobState,
        playingState,
        mutedState,
        scrubHeldState,
        route,
        guard,
        bufferingState,
        playRequestState,
        pendingPlayRequestState,
        timerRunningState,
        extraFlagState,
        routeCounterState,
        displayViewState,
        renderTargetState,
        playStateFlag,
        false,
    )
    // Returns the timeline label to the UI's selected day and second and keeps the current
    // scrubTimeText. Because of this, the label after a stop shows the selected point, not the
    // last played one.
    applyTimelinePresentation(
        resources,
        chromeState,
        scrubHeldState,
        uiState,
        pausedState,
        timelineLabelState,
        uiStateOf(uiState).day,
        uiStateOf(uiState).selectedSecond,
        chromeStateOf(chromeState).scrubTimeText,
        null,
    )
}

/**
 * Builds the position from the day and second currently on screen. The helpers read the play
 * request, playing flag, scrub state, timeline view and chrome, and the result is coerced.
 */
private fun currentPlaybackTimelinePosition(
    playRequestState: MutableState<CloudPlaybackPlayRequest?>,
    playingState: MutableState<Boolean>,
    scrubHeldState: MutableState<Boolean>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    uiState: State<CloudPlaybackUiState>,
): CloudPlaybackTimelinePosition {
    return CloudPlaybackTimelinePosition(
        day = currentDisplayDay(playRequestState, playingState, scrubHeldState, timelineViewState, chromeState, uiState),
        second = currentDisplaySecond(playRequestState, playingState, scrubHeldState, timelineViewState, chromeState, uiState),
    ).coerce()
}

/**
 * 在当前时间轴位置停止播放并从该位置重新回放，用于播放异常时恢复。
 */
internal fun triggerPlaybackRecovery(
    guard: CloudPlaybackRouteRunGuard,
    playback: CloudPlaybackViewModel,
    playRequestState: MutableState<CloudPlaybackPlayRequest?>,
    playingState: MutableState<Boolean>,
    scrubHeldState: MutableState<Boolean>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    uiState: State<CloudPlaybackUiState>,
    player: CloudEncryptedPlaybackController,
    elapsedCounter: AtomicLong,
    route: CloudPlaybackRoute,
    pausedState: MutableState<Boolean>,
    mutedState: MutableState<Boolean>,
    bufferingState: MutableState<Boolean>,
    pendingPlayRequestState: MutableState<CloudPlaybackPlayRequest?>,
    timerRunningState: MutableState<Boolean>,
    extraFlagState: MutableState<Boolean>,
    routeCounterState: MutableIntState,
    displayViewState: MutableState<DisplayManagerView?>,
    renderTargetState: MutableState<YuvRenderTarget?>,
    backgroundStopRecordingJobState: MutableState<Job?>,
    pendingTimelinePlaybackJobState: MutableState<Job?>,
    pendingTimelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    pendingTimelinePlaybackState: MutableState<Boolean>,
    controlsAutoHideJobState: MutableState<Job?>,
    resumeWatchdogJobState: MutableState<Job?>,
    resumeJobState: MutableState<Job?>,
    resumePendingState: MutableState<Boolean>,
    elapsedMillisState: MutableLongState,
    recordingState: MutableState<Boolean>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    recordName: String,
    recordTimerJobState: MutableState<Job?>,
    recordTimeTextState: MutableState<String>,
    timelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    seekingState: MutableState<Boolean>,
    recordLabelState: MutableState<String?>,
    counterState: MutableIntState,
    scope: CoroutineScope,
    playStateFlag: MutableState<Boolean>,
    resources: Resources,
    timelineLabelState: MutableState<String>,
    reason: String,
) {
    // Recovery is skipped if the route run is no longer active.
    if (!guard.isActive()) return
    // The position must be captured before stopInlinePlayback runs. That call clears the play
    // request, playing flag and timeline position, which the display-position helpers take as
    // input.
    val recoverPosition = currentPlaybackTimelinePosition(
        playRequestState,
        playingState,
        scrubHeldState,
        timelineViewState,
        chromeState,
        uiState,
    )
    // With no day to return to, recovery does nothing at all, and playback is not stopped.
    if (recoverPosition.day.isBlank()) return
    ServiceLocator.logger.d(
        "CloudPlaybackRoute",
        "playback.recover reason=$reason day=${recoverPosition.day} second=${recoverPosition.second}",
    )
    // clearRequest is true because the replay below issues a fresh request from the captured
    // position.
    stopInlinePlayback(
        guard,
        player,
        elapsedCounter,
        route,
        playingState,
        pausedState,
        mutedState,
        bufferingState,
        playRequestState,
        pendingPlayRequestState,
        timerRunningState,
        extraFlagState,
        routeCounterState,
        displayViewState,
        renderTargetState,
        backgroundStopRecordingJobState,
        pendingTimelinePlaybackJobState,
        pendingTimelinePositionState,
        pendingTimelinePlaybackState,
        controlsAutoHideJobState,
        resumeWatchdogJobState,
        resumeJobState,
        resumePendingState,
        elapsedMillisState,
        recordingState,
        repository,
        store,
        recordName,
        recordTimerJobState,
        recordTimeTextState,
        chromeState,
        timelinePositionState,
        seekingState,
        recordLabelState,
        counterState,
        scope,
        scrubHeldState,
        playStateFlag,
        uiState,
        resources,
        timelineLabelState,
        clearRequest = true,
    )
    setRecordLabel(recordLabelState, null)
    // Playback resumes from the position captured before the stop, not from whatever the state
    // holds after the reset.
    playback.replayFromTimelinePosition(recoverPosition)
}
