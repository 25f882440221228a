/*
 * Holds pure helpers for the cloud playback route that read and write Compose state holders passed
 * in explicitly, so callers keep ownership of all state. The helpers pause the GL preview surface,
 * manage the coroutine jobs behind the controls auto-hide, the resume watchdog and the play/pause
 * feedback, and work out which day and second the timeline should show. Each job helper cancels
 * the current job and then clears its holder to null. The displayed day and second come from the
 * chrome state while a play request, drag, seek or user scrub is active, and otherwise from the
 * view model's UI state. The presentation builder then writes its result back into the chrome
 * state.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pausing is idempotent because the active flag is cleared first. A repeated call logs
 * "alreadyPaused" and returns without touching the view. Every log call passes the full set of
 * route state holders along with an event name and a detail string.
 */
internal fun pausePreviewHost(
    surfaceActiveState: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    routeRunGuard: CloudPlaybackRouteRunGuard,
    isDraggingState: MutableState<Boolean>,
    isSeekingState: MutableState<Boolean>,
    isPlayingState: MutableState<Boolean>,
    scrubbingState: MutableState<Boolean>,
    displayPlayRequestState: MutableState<CloudPlaybackPlayRequest?>,
    pendingTimelinePlayRequestState: MutableState<CloudPlaybackPlayRequest?>,
    hasVideoState: MutableState<Boolean>,
    autoPlayAfterTimeChangeState: MutableState<Boolean>,
    scrubSecondState: MutableIntState,
    displayManagerViewState: MutableState<DisplayManagerView?>,
    yuvRenderTargetState: MutableState<YuvRenderTarget?>,
    reason: String,
) {
    // An inactive surface means an earlier call already paused it, so the view is left alone.
    if (!isSurfaceActive(surfaceActiveState)) {
        logRouteEvent(
            route,
            routeRunGuard,
            isDraggingState,
            isSeekingState,
            isPlayingState,
            scrubbingState,
            displayPlayRequestState,
            pendingTimelinePlayRequestState,
            hasVideoState,
            autoPlayAfterTimeChangeState,
            scrubSecondState,
            displayManagerViewState,
            yuvRenderTargetState,
            "surface.gl.pause.skip",
            "reason=$reason alreadyPaused",
        )
        return
    }
    // The flag is cleared before the null-view check. Even when no view exists, the surface counts
    // as paused, and the next call takes the "alreadyPaused" branch.
    setSurfaceActive(surfaceActiveState, false)
    val displayManagerView = displayViewOf(displayManagerViewState)
    if (displayManagerView == null) {
        logRouteEvent(
            route,
            routeRunGuard,
            isDraggingState,
            isSeekingState,
            isPlayingState,
            scrubbingState,
            displayPlayRequestState,
            pendingTimelinePlayRequestState,
            hasVideoState,
            autoPlayAfterTimeChangeState,
            scrubSecondState,
            displayManagerViewState,
            yuvRenderTargetState,
            "surface.gl.pause.skip",
            "reason=$reason noView",
        )
        return
    }
    // The begin and complete events bracket onPause. A begin event with no matching complete event
    // shows that the view's pause did not return.
    logRouteEvent(
        route,
        routeRunGuard,
        isDraggingState,
        isSeekingState,
        isPlayingState,
        scrubbingState,
        displayPlayRequestState,
        pendingTimelinePlayRequestState,
        hasVideoState,
        autoPlayAfterTimeChangeState,
        scrubSecondState,
        displayManagerViewState,
        yuvRenderTargetState,
        "surface.gl.pause.begin",
        "reason=$reason view=${identityTag(displayManagerView)}",
    )
    displayManagerView.onPause()
    logRouteEvent(
        route,
        routeRunGuard,
        isDraggingState,
        isSeekingState,
        isPlayingState,
        scrubbingState,
        displayPlayRequestState,
        pendingTimelinePlayRequestState,
        hasVideoState,
        autoPlayAfterTimeChangeState,
        scrubSecondState,
        displayManagerViewState,
        yuvRenderTargetState,
        "surface.gl.pause.complete",
        "reason=$reason view=${identityTag(displayManagerView)}",
    )
}

/**
 * The job is cancelled and the holder is set to null, so later readers see no job at all rather
 * than a cancelled one.
 */
internal fun cancelPlayerControlsAutoHide(playerControlsAutoHideJobState: MutableState<Job?>) {
    controlsAutoHideJobOf(playerControlsAutoHideJobState)?.cancel()
    setControlsAutoHideJob(playerControlsAutoHideJobState, null)
}

/**
 * Follows the same cancel-then-clear order as the auto-hide job.
 */
internal fun cancelPlaybackResumeWatchdog(playbackResumeWatchdogJobState: MutableState<Job?>) {
    resumeWatchdogJobOf(playbackResumeWatchdogJobState)?.cancel()
    setResumeWatchdogJob(playbackResumeWatchdogJobState, null)
}

internal fun cancelPlayPauseFeedback(
    hidePlayPauseFeedbackJobState: MutableState<Job?>,
    playPauseFeedbackVisibleState: MutableState<Boolean>,
) {
    // Besides dropping the pending hide job, this hides the feedback at once instead of waiting
    // for the timer.
    playPauseFeedbackJobOf(hidePlayPauseFeedbackJobState)?.cancel()
    setPlayPauseFeedbackJob(hidePlayPauseFeedbackJobState, null)
    setPlayPauseFeedbackVisible(playPauseFeedbackVisibleState, false)
}

internal fun showPlayPauseFeedback(
    scope: CoroutineScope,
    hidePlayPauseFeedbackJobState: MutableState<Job?>,
    feedbackWasPlayingState: MutableState<Boolean>,
    playPauseFeedbackVisibleState: MutableState<Boolean>,
    wasPlaying: Boolean,
) {
    // Cancelling the earlier hide job restarts the timer on repeated taps. For taps at 0 ms and
    // 300 ms, the first job never runs and the feedback hides at 800 ms.
    playPauseFeedbackJobOf(hidePlayPauseFeedbackJobState)?.cancel()
    setFeedbackWasPlaying(feedbackWasPlayingState, wasPlaying)
    setPlayPauseFeedbackVisible(playPauseFeedbackVisibleState, true)
    // Hide the feedback again after a short moment.
    setPlayPauseFeedbackJob(
        hidePlayPauseFeedbackJobState,
        scope.launch {
            delay(500L)
            setPlayPauseFeedbackVisible(playPauseFeedbackVisibleState, false)
            // The job clears its own holder once it has hidden the feedback, so a finished job
            // does not stay stored.
            setPlayPauseFeedbackJob(hidePlayPauseFeedbackJobState, null)
        },
    )
}

internal fun cancelPendingTimelinePlayback(
    timelinePlaybackJobState: MutableState<Job?>,
    pendingTimelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    isPendingTimelinePlaybackState: MutableState<Boolean>,
) {
    // The position is cleared and the pending flag reset together. attemptPendingTimelinePlayback
    // needs both to be set, so either reset alone already stops it.
    timelinePlaybackJobOf(timelinePlaybackJobState)?.cancel()
    setTimelinePlaybackJob(timelinePlaybackJobState, null)
    setPendingTimelinePosition(pendingTimelinePositionState, null)
    setPendingTimelinePlayback(isPendingTimelinePlaybackState, false)
}

internal fun visibleSegments(uiState: State<CloudPlaybackUiState>): List<CloudPlaybackSegmentUi> {
    return uiStateOf(uiState).segments
}

internal fun isTimelineContentStale(
    uiState: State<CloudPlaybackUiState>,
    dayText: String,
): Boolean {
    // Both days are trimmed before comparing, so values that differ only in surrounding whitespace
    // are not treated as stale.
    val selectedDay = dayText.trim()
    val segmentsDay = uiStateOf(uiState).segmentsDay.trim()
    // Content is stale only when segments exist, both days are non-blank, and the days differ. An
    // empty segment list or a blank segments day yields false.
    return visibleSegments(uiState).isNotEmpty() &&
        selectedDay.isNotBlank() &&
        segmentsDay.isNotBlank() &&
        selectedDay != segmentsDay
}

private fun hasRecordAtSecond(
    uiState: State<CloudPlaybackUiState>,
    second: Int,
    segments: List<CloudPlaybackSegmentUi> = uiStateOf(uiState).segments,
): Boolean {
    // The second is clamped to 0..86400, and segment bounds are inclusive at both ends. A second
    // of 90000 is tested as 86400, and a second equal to endSecond counts as recorded.
    val clampedSecond = second.coerceIn(0, 24 * 60 * 60)
    return segments.any { clampedSecond in it.beginSecond..it.endSecond }
}

// While a play request, drag, seek or user scrub is active, the chrome's day is shown.
internal fun currentDisplayDay(
    displayPlayRequestState: MutableState<CloudPlaybackPlayRequest?>,
    isDraggingState: MutableState<Boolean>,
    isSeekingState: MutableState<Boolean>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    uiState: State<CloudPlaybackUiState>,
): String {
    // A blank chrome day falls back to the UI state's day. All three override branches return the
    // same expression, so their order does not change the result.
    if (playRequestOf(displayPlayRequestState) != null) {
        return chromeStateOf(chromeState).dayText.ifBlank { uiStateOf(uiState).day }
    }
    if (isDragging(isDraggingState) || isSeeking(isSeekingState)) {
        return chromeStateOf(chromeState).dayText.ifBlank { uiStateOf(uiState).day }
    }
    if (timelineViewOf(timelineViewState)?.isUserScrubbing == true) {
        return chromeStateOf(chromeState).dayText.ifBlank { uiStateOf(uiState).day }
    }
    // With no play request, drag, seek or scrub active, the view model's day is used.
    return uiStateOf(uiState).day
}

// While a play request, drag, seek or user scrub is active, the chrome's second is shown.
internal fun currentDisplaySecond(
    displayPlayRequestState: MutableState<CloudPlaybackPlayRequest?>,
    isDraggingState: MutableState<Boolean>,
    isSeekingState: MutableState<Boolean>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    uiState: State<CloudPlaybackUiState>,
): Int {
    // Unlike the day, the chrome's second has no fallback, so it is used even when it is zero.
    if (playRequestOf(displayPlayRequestState) != null) {
        return chromeStateOf(chromeState).selectedSecond
    }
    if (isDragging(isDraggingState) || isSeeking(isSeekingState)) {
        return chromeStateOf(chromeState).selectedSecond
    }
    if (timelineViewOf(timelineViewState)?.isUserScrubbing == true) {
        return chromeStateOf(chromeState).selectedSecond
    }
    // With no override active, the view model's selected second is used.
    return uiStateOf(uiState).selectedSecond
}

internal fun resolveTimelineScrubPosition(
    timelineScrubPendingDayState: MutableState<String?>,
    displayPlayRequestState: MutableState<CloudPlaybackPlayRequest?>,
    isDraggingState: MutableState<Boolean>,
    isSeekingState: MutableState<Boolean>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    uiState: State<CloudPlaybackUiState>,
    scrubPosition: CloudPlaybackTimelineScrubPosition,
): CloudPlaybackTimelinePosition {
    // A pending scrub day takes priority over the displayed day. A scrub can then land on a day
    // the chrome has not shown yet.
    val displayDay = scrubDayOf(timelineScrubPendingDayState)
        ?: currentDisplayDay(
            displayPlayRequestState = displayPlayRequestState,
            isDraggingState = isDraggingState,
            isSeekingState = isSeekingState,
            timelineViewState = timelineViewState,
            chromeState = chromeState,
            uiState = uiState,
        )
    return cloudPlaybackTimelinePositionForScrub(displayDay, scrubPosition)
}

internal fun previewTimelineDay(
    routeRunGuard: CloudPlaybackRouteRunGuard,
    viewModel: CloudPlaybackViewModel,
    timelineDayState: MutableState<String>,
    position: CloudPlaybackTimelinePosition,
) {
    // Nothing happens after the route run has ended.
    if (!routeRunGuard.isActive()) return
    val day = position.day.trim()
    // Only a change of day updates the holder and syncs the view model. Moves within the current
    // day, or a blank day, do nothing here.
    if (day.isBlank() || day == timelineDayOf(timelineDayState)) return
    setTimelineDay(timelineDayState, day)
    viewModel.syncPlaybackTimelinePosition(position)
}

/**
 * The defaults read the current chrome values, so callers that omit the scrub text, status or
 * bubble keep what is already shown.
 */
internal fun applyTimelinePresentation(
    resources: Resources,
    chromeState: MutableState<CloudPlaybackChromeState>,
    isSeekingState: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
    isPlayingState: MutableState<Boolean>,
    timelineScaleNameState: MutableState<String>,
    dayText: String,
    second: Int,
    scrubTimeText: String? = chromeStateOf(chromeState).scrubTimeText,
    playerStatus: UiText? = chromeStateOf(chromeState).playerStatus,
    timelineBubbleText: String? = chromeStateOf(chromeState).timelineBubbleText,
) {
    // The scrub time shows while seeking, or whenever non-blank scrub text is supplied. This value
    // is passed to the builder as isSeeking, not the raw seeking flag.
    val showScrubTime = isSeeking(isSeekingState) || !scrubTimeText.isNullOrBlank()
    val presentation = buildCloudPlaybackTimelinePresentation(
        day = dayText,
        second = second,
        segments = visibleSegments(uiState),
        resources = resources,
        isPlaying = isPlaying(isPlayingState),
        isSeeking = showScrubTime,
    )
    // Staleness uses the caller's dayText rather than presentation.dayText. The scale is re-read
    // from the stored name on every update.
    updateChrome(chromeState) { current ->
        current.copy(
            dayText = presentation.dayText,
            selectedSecond = presentation.selectedSecond,
            segmentSummaryText = presentation.segmentSummaryText,
            isTimelineContentStale = isTimelineContentStale(uiState, dayText),
            timelineScale = CloudPlaybackTimelineScale.fromName(scaleNameOf(timelineScaleNameState)),
            playerStatus = playerStatus,
            scrubTimeText = scrubTimeText,
            timelineBubbleText = timelineBubbleText,
        )
    }
}

private fun applyTimelineScale(
    timelineScaleNameState: MutableState<String>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    scale: CloudPlaybackTimelineScale,
) {
    // If the stored name already resolves to this scale, the view and chrome are left untouched.
    if (CloudPlaybackTimelineScale.fromName(scaleNameOf(timelineScaleNameState)) == scale) return
    // The name is stored first, then the view is rescaled if one exists, then the chrome is
    // updated to match.
    setScaleName(timelineScaleNameState, scale.name)
    timelineViewOf(timelineViewState)?.setScale(scale)
    updateChrome(chromeState) { current ->
        current.copy(timelineScale = scale)
    }
}

internal fun attemptPendingTimelinePlayback(
    routeRunGuard: CloudPlaybackRouteRunGuard,
    viewModel: CloudPlaybackViewModel,
    pendingTimelinePositionState: MutableState<CloudPlaybackTimelinePosition?>,
    isPendingTimelinePlaybackState: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
) {
    // The guard clauses return without clearing anything, so the request stays pending for a later
    // attempt.
    if (!routeRunGuard.isActive()) return
    val pendingPosition = pendingTimelinePositionOf(pendingTimelinePositionState) ?: return
    if (!isPendingTimelinePlayback(isPendingTimelinePlaybackState)) return
    // This reads the view model's live state rather than the uiState parameter. The day check
    // therefore sees the latest loaded segments.
    val state = viewModel.uiState.value
    val expectedDay = pendingPosition.day.trim()
    // Playback waits until both the selected day and the day the segments belong to match the
    // pending day. Before that, the segment list may still describe another day.
    if (state.day.trim() != expectedDay || state.segmentsDay.trim() != expectedDay) return
    // The pending request is cleared before the record check. A position with no recording is
    // therefore dropped rather than retried.
    setPendingTimelinePosition(pendingTimelinePositionState, null)
    setPendingTimelinePlayback(isPendingTimelinePlaybackState, false)
    // The check uses the segments from the same snapshot that passed the day check.
    if (hasRecordAtSecond(uiState, pendingPosition.second, state.segments)) {
        viewModel.playSecondIfRecorded(pendingPosition.second)
    }
}
