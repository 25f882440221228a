/*
 * Builds the cloud playback screen for one device and ties a playback controller and a route view
 * model to a set of remembered state holders. The local functions bind those holders into calls on
 * top-level helpers, so each helper reads and writes the same shared state. render turns the view
 * model's ui state and the local flags into the chrome state. togglePlayerControlsVisibility and
 * toggleInlinePlayback handle taps, and the scrub functions stop playback and show the dragged
 * time on the timeline. Every entry point that changes playback first returns early unless
 * routeRunGuard.isActive() is true.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job

/**
 * Route-level composable. Its own code only remembers state, wires callbacks and keeps the chrome
 * in step with the view model; it emits no UI itself.
 */
@Composable
private fun CloudPlaybackRouteEntry(
    route: CloudPlaybackRoute,
    onBack: () -> Unit,
    onOpenLive: () -> Unit,
) {
    // The route's state holders. The local functions below read them and hand them to the
    // route's top-level helpers.
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // Keyed on the whole route, so any change to route creates a fresh guard that the entry points
    // below check before acting.
    val routeRunGuard = remember(route) { CloudPlaybackRouteRunGuard() }
    // Keyed only on deviceId, so a route change that keeps the same device keeps the same
    // controller, while the guard is recreated.
    val playbackController = remember(route.deviceId) {
        ServiceLocator.cloudEncryptedPlaybackController(route.deviceId)
    }
    val viewModel: CloudPlaybackViewModel = rememberRouteViewModel(
        route,
        factory = CloudPlaybackViewModel.Factory(route.deviceId, ServiceLocator.cloudRepository),
    )
    // The State object is kept beside the delegate so helpers can read the latest value when they
    // run, not a value captured during an earlier recomposition.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // remember without keys keeps this holder for the life of the composition, even when route
    // changes.
    val chromeHolder = remember { mutableStateOf(CloudPlaybackChromeState()) }
    val chromeState by chromeHolder
    // Stays null until a view is assigned to it; every use below goes through ?., so timeline
    // calls are skipped while it is null.
    val timelineViewState = remember { mutableStateOf<CloudPlaybackTimelineView?>(null) }
    val timelineView by timelineViewState
    val previewViewState = remember { mutableStateOf<DisplayManagerView?>(null) }
    val renderTargetState = remember { mutableStateOf<YuvRenderTarget?>(null) }
    val surfaceReadyState = remember { mutableStateOf(false) }
    val hostGenerationState = remember { createHostGenerationState() }
    val preparedState = remember { createPreparedState() }
    val playingState = remember { createPlayingState() }
    val isPlaying by playingState
    val endedState = remember { createEndedState() }
    val bufferingState = remember { createBufferingState() }
    val isPlaybackBuffering by bufferingState
    val playRequestState = remember { mutableStateOf<CloudPlaybackPlayRequest?>(null) }
    val playRequest by playRequestState
    val pendingPlayRequestState = remember { mutableStateOf<CloudPlaybackPlayRequest?>(null) }
    val pendingPlayRequest by pendingPlayRequestState
    val resumeInBackgroundState = remember { createResumeInBackgroundState() }
    // The delegate names differ from the holder names in places: isTimelineExpanded reads
    // recordingState and toastMessage reads recordTimeTextState, and render passes those values
    // into the chrome as read.
    val fullscreenState = remember { createFlag1State() }
    val isFullscreen by fullscreenState
    val mutedState = remember { createFlag2State() }
    val isMuted by mutedState
    val recordingState = remember { createFlag3State() }
    val isTimelineExpanded by recordingState
    val recordTimeTextState = remember { mutableStateOf("") }
    val toastMessage by recordTimeTextState
    val controlsVisibleState = remember { createFlag4State() }
    val areControlsVisible by controlsVisibleState
    val scrubbingState = remember { createFlag5State() }
    var isTimelineUserScrubbing by scrubbingState
    val seekingState = remember { createFlag6State() }
    // Only render sets this to true, while uiState.isResolvingPlayback is set. It blocks
    // togglePlayerControlsVisibility and appears in the chrome.
    var isPlaybackStarting by remember { mutableStateOf(false) }
    var isPlaybackResuming by remember { mutableStateOf(false) }
    // Both toggle branches clear this and the pause guard. The shown code never sets either one,
    // so they act only as gates in toggleInlinePlayback.
    var backgroundResumeInFlight by remember { mutableStateOf(false) }
    // Compared with SystemClock.elapsedRealtime(), which is never negative, so the value 0 means
    // no guard is active.
    var pauseClickGuardUntilElapsed by remember { mutableLongStateOf(0L) }
    // True only while prepared and not ended: prepared=true with ended=true gives false, so a
    // finished clip counts as having no active playback.
    val hasActivePlayback by remember { derivedStateOf { preparedState.value && !endedState.value } }
    val timelineScaleNameState = remember { createTimelineScaleNameState() }
    val timelineScaleName by timelineScaleNameState
    val timelineDayState = remember { mutableStateOf("") }
    val autoHideJobState = remember { mutableStateOf<Job?>(null) }
    val feedbackJobState = remember { mutableStateOf<Job?>(null) }
    val feedbackVisibleState = remember { createFlag7State() }
    val feedbackWasPlayingState = remember { createFlag8State() }
    val pendingTimelineJobState = remember { mutableStateOf<Job?>(null) }
    val pendingTimelinePositionState = remember { mutableStateOf<CloudPlaybackTimelinePosition?>(null) }
    val pendingTimelinePlaybackState = remember { mutableStateOf(false) }
    val backgroundStopRecordingJobState = remember { mutableStateOf<Job?>(null) }
    val resumeWatchdogJobState = remember { mutableStateOf<Job?>(null) }
    val resumeJobState = remember { mutableStateOf<Job?>(null) }
    val resumePendingState = remember { mutableStateOf(false) }
    val elapsedMillisState = remember { createTimestampState() }
    val recordTimerJobState = remember { mutableStateOf<Job?>(null) }
    val lastTimelinePositionState = remember { mutableStateOf<CloudPlaybackTimelinePosition?>(null) }
    val recordLabelState = remember { createText4State() }
    val firstFrameGenerationState = remember { createCounter2State() }
    // Passed here only to stopInlinePlayback.
    val progressMark = remember { AtomicLong(0L) }

    // The local name matches the top-level helper; the inner call resolves to the top-level
    // overload because its argument list is longer.
    fun logRouteEvent(event: String, detail: String = "") = logRouteEvent(
        route, routeRunGuard, preparedState, playingState, endedState, bufferingState, playRequestState,
        pendingPlayRequestState, resumeInBackgroundState, surfaceReadyState, hostGenerationState,
        previewViewState, renderTargetState, event, detail,
    )

    // Day and second are resolved from the play request, the scrub and seek flags, the timeline
    // view, the chrome and the ui state together, so they can differ from uiState.selectedSecond.
    fun currentDisplayDay(): String = currentDisplayDay(
        playRequestState, scrubbingState, seekingState, timelineViewState, chromeHolder, uiStateHolder,
    )

    fun currentDisplaySecond(): Int = currentDisplaySecond(
        playRequestState, scrubbingState, seekingState, timelineViewState, chromeHolder, uiStateHolder,
    )

    fun hasPlaybackTarget(): Boolean = hasPlaybackTarget(
        playRequestState, preparedState, playingState, timelineViewState, chromeHolder, uiStateHolder,
    )

    fun visibleSegments() = visibleSegments(uiStateHolder)

    fun isTimelineContentStale(day: String) = isTimelineContentStale(uiStateHolder, day)

    fun updateChrome(transform: (CloudPlaybackChromeState) -> CloudPlaybackChromeState) =
        updateChrome(chromeHolder, transform)

    fun setPlayerControlsVisible(visible: Boolean) =
        setPlayerControlsVisible(controlsVisibleState, chromeHolder, visible)

    fun schedulePlayerControlsAutoHide() = schedulePlayerControlsAutoHide(
        scope, autoHideJobState, preparedState, playingState, endedState, scrubbingState, route, routeRunGuard,
        bufferingState, playRequestState, pendingPlayRequestState, resumeInBackgroundState, surfaceReadyState,
        hostGenerationState, previewViewState, renderTargetState, controlsVisibleState, chromeHolder,
    )

    fun cancelPlayerControlsAutoHide() = cancelPlayerControlsAutoHide(autoHideJobState)

    fun renderPlayState(playing: Boolean) = renderPlayState(
        playingState, chromeHolder, scope, autoHideJobState, preparedState, endedState, bufferingState, route,
        routeRunGuard, resumeInBackgroundState, playRequestState, pendingPlayRequestState, surfaceReadyState,
        fullscreenState, hostGenerationState, previewViewState, renderTargetState, controlsVisibleState, playing,
    )

    fun showPlayPauseFeedback(wasPlaying: Boolean) = showPlayPauseFeedback(
        scope, feedbackJobState, feedbackWasPlayingState, feedbackVisibleState, wasPlaying,
    )

    fun applyTimelinePresentation(
        dayText: String,
        second: Int,
        scrubTimeText: String?,
        playerStatus: UiText?,
        timelineBubbleText: String?,
    ) = applyTimelinePresentation(
        resources, chromeHolder, scrubbingState, uiStateHolder, playingState, timelineScaleNameState,
        dayText, second, scrubTimeText, playerStatus, timelineBubbleText,
    )

    fun cancelPendingTimelinePlayback() = cancelPendingTimelinePlayback(
        pendingTimelineJobState, pendingTimelinePositionState, pendingTimelinePlaybackState,
    )

    fun previewTimelineDay(position: CloudPlaybackTimelinePosition) =
        previewTimelineDay(routeRunGuard, viewModel, timelineDayState, position)

    // The repositories are fetched from ServiceLocator on each call, not remembered. clearRequest
    // is forwarded as the last argument.
    fun stopInlinePlayback(clearRequest: Boolean) = stopInlinePlayback(
        routeRunGuard, playbackController, progressMark, route, playingState, preparedState, mutedState,
        bufferingState, playRequestState, pendingPlayRequestState, resumeInBackgroundState, surfaceReadyState,
        hostGenerationState, previewViewState, renderTargetState, backgroundStopRecordingJobState,
        pendingTimelineJobState, pendingTimelinePositionState, pendingTimelinePlaybackState, autoHideJobState,
        resumeWatchdogJobState, resumeJobState, resumePendingState, elapsedMillisState, recordingState,
        ServiceLocator.mediaRepository, ServiceLocator.localMediaRefreshInvalidationStore, "", recordTimerJobState,
        recordTimeTextState, chromeHolder, lastTimelinePositionState, seekingState, recordLabelState,
        firstFrameGenerationState, scope, scrubbingState, endedState, uiStateHolder, resources,
        timelineScaleNameState, clearRequest,
    )

    fun render(uiState: CloudPlaybackUiState) {
        val timelineActive = !uiState.isLoading
        // Set while resolving, but cleared only once no play request exists. For example,
        // resolving=false with a request still present leaves the flag as it was.
        if (uiState.isResolvingPlayback) {
            isPlaybackStarting = true
        } else if (playRequest == null) {
            isPlaybackStarting = false
        }
        timelineView?.let {
            // Segments are not pushed while either the view or this route reports a drag, so an
            // update cannot move the timeline under the user's finger.
            if (!it.isUserScrubbing && !isTimelineUserScrubbing) {
                if (playRequest != null) {
                    it.setSegments(uiState.segments)
                } else {
                    // The view model's selected second is handed over only when there is no play
                    // request.
                    it.setSegments(uiState.segments, uiState.selectedSecond)
                }
            }
        }
        val displayDay = currentDisplayDay()
        val displaySecond = currentDisplaySecond()
        val displayAvailable = hasPlaybackTarget()
        // The checks run in order. While loading, in error or resolving, the result is null. With
        // no request and no segments, it is the no-record message. With no request, the chrome's
        // current playerStatus is kept. With a request, it is null.
        val errorMessage =
            if (uiState.isLoading || uiState.isError || uiState.isResolvingPlayback) {
                null
            } else if (playRequest == null && uiState.segments.isEmpty()) {
                UiText.Resource(R.string.cloud_no_record_data)
            } else if (playRequest == null) {
                chromeState.playerStatus
            } else {
                null
            }
        val displaySegments = visibleSegments()
        // 拖动中或仍有拖动时间文案时，时段条按拖动态展示。
        val showScrubTime = isTimelineUserScrubbing || !chromeState.scrubTimeText.isNullOrBlank()
        val timelinePresentation =
            buildCloudPlaybackTimelinePresentation(
                displayDay,
                displaySecond,
                displaySegments,
                resources,
                isPlaying,
                showScrubTime,
            )
        // The copy arguments are positional, so their order must match CloudPlaybackChromeState's
        // constructor. Because many of them are Booleans, reordering that class would compile but
        // swap meanings. The two timelineActive && displayAvailable values are deliberately
        // identical.
        updateChrome {
            it.copy(
                timelinePresentation.dayText,
                timelinePresentation.selectedSecond,
                timelinePresentation.segmentSummaryText,
                isTimelineContentStale(displayDay),
                CloudPlaybackTimelineScale.fromName(timelineScaleName),
                !isFullscreen && !uiState.isLoading,
                timelineActive,
                timelineActive && displayAvailable,
                timelineActive && displayAvailable,
                isPlaying,
                isFullscreen,
                isMuted,
                isTimelineExpanded,
                toastMessage,
                areControlsVisible,
                isPlaybackStarting,
                errorMessage,
            )
        }
    }

    fun togglePlayerControlsVisibility() {
        // Taps only toggle the controls in fullscreen or during active playback. They are also
        // ignored while buffering or starting, so the controls cannot be hidden during those
        // phases.
        if (!(isFullscreen || hasActivePlayback)) {
            return
        }
        if (isPlaybackBuffering || isPlaybackStarting) {
            return
        }
        val wasVisible = areControlsVisible
        val nextVisible = !wasVisible
        setPlayerControlsVisible(nextVisible)
        // Auto-hide is scheduled only when the controls go from hidden to shown while playing.
        // Hiding them, or showing them while paused, cancels any pending hide.
        if (!wasVisible && isPlaying) {
            schedulePlayerControlsAutoHide()
        } else {
            cancelPlayerControlsAutoHide()
        }
        logRouteEvent("controls.toggle", "nextVisible=$nextVisible")
    }

    // The checks run in a fixed order: pause, then resume, then a skip while a start is in flight,
    // then a new request. If none of these matches, for example with a disabled play button, the
    // tap does nothing.
    fun toggleInlinePlayback(showFeedback: Boolean = false) {
        if (!routeRunGuard.isActive()) {
            return
        }
        if (backgroundResumeInFlight) {
            logRouteEvent("play.toggle.skip", "reason=background_resume_in_flight")
            return
        }
        if (hasActivePlayback && isPlaying) {
            // If the guard time is still ahead of the clock, the pause tap is only logged and
            // dropped.
            if (SystemClock.elapsedRealtime() < pauseClickGuardUntilElapsed) {
                logRouteEvent(
                    "play.toggle.skip",
                    "reason=background_resume_pause_guard until=$pauseClickGuardUntilElapsed",
                )
                return
            }
            logRouteEvent("play.pause.request", "source=ui")
            // The controller is told to pause before the UI renders the paused state. The
            // resume-related flags are reset so the next tap starts from a clean state.
            playbackController.pause()
            backgroundResumeInFlight = false
            pauseClickGuardUntilElapsed = 0L
            isPlaybackResuming = false
            renderPlayState(false)
            if (showFeedback) {
                showPlayPauseFeedback(false)
            }
        } else if (hasActivePlayback && !isPlaybackBuffering) {
            logRouteEvent("play.resume.request", "source=ui")
            playbackController.resume()
            backgroundResumeInFlight = false
            pauseClickGuardUntilElapsed = 0L
            isPlaybackResuming = false
            renderPlayState(true)
            if (showFeedback) {
                showPlayPauseFeedback(true)
            }
        } else if (
            uiState.isResolvingPlayback ||
            pendingPlayRequest != null ||
            (playRequest != null && !hasActivePlayback && !isPlaybackBuffering)
        ) {
            logRouteEvent("play.request_from_ui.skip", "reason=start_in_flight")
        } else if (chromeState.playButtonEnabled) {
            logRouteEvent("play.request_from_ui")
            // Feedback is shown as soon as the request is sent, before any playback has begun.
            viewModel.playSelectedSecond()
            if (showFeedback) {
                showPlayPauseFeedback(true)
            }
        }
    }

    fun showScrubTime(
        position: CloudPlaybackTimelinePosition,
        showSelectedTime: Boolean,
    ) {
        if (!routeRunGuard.isActive()) {
            return
        }
        // The second is clamped to 0..86400 inclusive, so -5 becomes 0 and 90000 becomes 86400.
        // The same clamped value feeds the text, the presentation and the timeline view.
        val clampedSecond = position.second.coerceIn(0, 86400)
        val clampedText = formatSecondOfDay(clampedSecond)
        // The player status argument is null, and the bubble repeats the scrub text only when
        // showSelectedTime is true. The controls are then forced visible.
        applyTimelinePresentation(
            position.day,
            clampedSecond,
            clampedText,
            null,
            if (showSelectedTime) clampedText else null,
        )
        timelineView?.setCurrentSecond(clampedSecond)
        setPlayerControlsVisible(true)
    }

    // Only the second comes from the caller; the day is whatever currentDisplayDay() returns at
    // the moment of the call.
    fun resolveOverviewScrubPosition(second: Int): CloudPlaybackTimelinePosition {
        return CloudPlaybackTimelinePosition(
            day = currentDisplayDay(),
            second = second,
        ).coerce()
    }

    fun beginPlaybackScrub(
        position: CloudPlaybackTimelinePosition,
        showSelectedTime: Boolean = false,
    ) {
        if (!routeRunGuard.isActive()) {
            return
        }
        // A pending timeline playback is cancelled first so it cannot start after the scrub
        // begins.
        cancelPendingTimelinePlayback()
        // 开始拖动时段条时立即停止播放，再显示拖动时间。
        isTimelineUserScrubbing = true
        stopInlinePlayback(true)
        showScrubTime(position, showSelectedTime)
    }

    fun updatePlaybackScrub(
        position: CloudPlaybackTimelinePosition,
        previewDayChange: Boolean,
        showSelectedTime: Boolean = false,
    ) {
        if (!routeRunGuard.isActive()) {
            return
        }
        // Playback is not stopped again on each move; beginPlaybackScrub already did that. Only
        // the pending timeline playback is cancelled, and the time shown is refreshed.
        cancelPendingTimelinePlayback()
        showScrubTime(position, showSelectedTime)
        // The day preview runs only when the caller reports a day change, so plain moves within a
        // day skip it.
        if (previewDayChange) {
            previewTimelineDay(position)
        }
    }
}
