/*
 * Runs one inline cloud playback session for a route. A request is either parked while the render
 * target, surface or resume flag is not ready, or it resets the per-session Compose state and is
 * handed to the playback controller as a list of encrypted sources. The controller reports back
 * through an anonymous callback. Each callback first checks the run number taken from the route
 * guard at start, so events from a superseded start are dropped. Callbacks then update the shared
 * MutableState holders and redraw the chrome through renderPlayState, advancing the timeline
 * either from elapsed position or from absolute display timestamps.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackConfig
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackSource
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackCallback
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackFailureReason
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Starts inline playback of the request, or defers it until the render target, the surface and the resumed
// state are all ready. Callbacks from an older run are ignored through the run guard.
internal fun startInlinePlayback(
    routePlaybackGuard: CloudPlaybackRouteRunGuard,
    playbackController: CloudEncryptedPlaybackController,
    route: CloudPlaybackRoute,
    prepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    playerBuffering: MutableState<Boolean>,
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingStartRequest: MutableState<CloudPlaybackPlayRequest?>,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    resumePending: MutableState<Boolean>,
    surfaceHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    playbackAnchorSecond: MutableIntState,
    playbackUsesAbsoluteClock: MutableState<Boolean>,
    playerErrorMessage: MutableState<String?>,
    lastPlaybackProgressMarkMsRef: AtomicLong,
    firstFrameGeneration: MutableIntState,
    resources: Resources,
    chromeState: MutableState<CloudPlaybackChromeState>,
    isTimelineScrubbing: MutableState<Boolean>,
    state: State<CloudPlaybackUiState>,
    timelineScaleName: MutableState<String>,
    timelineView: MutableState<CloudPlaybackTimelineView?>,
    playerControlsVisible: MutableState<Boolean>,
    hidePlayerControlsJob: MutableState<Job?>,
    scope: CoroutineScope,
    playbackResumeWatchdogJob: MutableState<Job?>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    isAudioMuted: MutableState<Boolean>,
    context: Context,
    isRecording: MutableState<Boolean>,
    mediaRepository: MediaRepository,
    localMediaRefreshInvalidationStore: RefreshInvalidationStore,
    recordTimePlaceholder: String,
    recordTimerJob: MutableState<Job?>,
    recordTimeText: MutableState<String>,
    lastRenderedPlaybackTimelinePosition: MutableState<CloudPlaybackTimelinePosition?>,
    vm: CloudPlaybackViewModel,
    request: CloudPlaybackPlayRequest
) {
    // When the guard is inactive nothing is touched: the request is neither parked nor made
    // current, and no state changes.
    if (!routePlaybackGuard.isActive()) return
    // The target is read once and reused for the readiness check, the start log and the controller
    // call, so all three see the same instance.
    val target = readRenderTarget(renderTarget)
    // Playback is deferred when the target is null, the surface is not ready, or resumePending
    // reads false; all three must hold to start.
    if (
        target == null ||
        !readSurfaceReady(surfaceReady) ||
        !readResumePending(resumePending)
    ) {
        // Each condition is read again here only to label the log. For example, a null target plus
        // an unready surface gives reason=target+surface.
        val pendingReason = buildList {
            if (target == null) add("target")
            if (!readSurfaceReady(surfaceReady)) add("surface")
            if (!readResumePending(resumePending)) add("resume")
        }
        logRouteEvent(route, routePlaybackGuard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "play.start.defer", "reason=${pendingReason.joinToString("+")} day=${request.day} second=${request.startSecond} urls=${request.urls.size}")
        // The request is kept as pending and also made current, so the anchor second and the
        // timeline already point at it while nothing plays.
        setPendingStartRequest(pendingStartRequest, request)
        setCurrentRequest(currentRequest, request)
        setPlaybackAnchorSecond(playbackAnchorSecond, request.startSecond)
        setPlaybackEnded(playbackEnded, false)
        setPrepared(prepared, false)
        setPlaying(isPlaying, false)
        setShouldResumePlaybackAfterBackground(shouldResumePlaybackAfterBackground, false)
        setPlaybackUsesAbsoluteClock(playbackUsesAbsoluteClock, false)
        setPlayerErrorMessage(playerErrorMessage, null)
        // A zero mark means no progress has been seen for this request yet; the callbacks below
        // overwrite it with wall-clock time.
        lastPlaybackProgressMarkMsRef.set(0L)
        setFirstFrameGeneration(firstFrameGeneration, 0)
        // The timeline is drawn at the request's day and start second, with both optional
        // positions passed as null because no playback position exists yet.
        applyTimelinePresentation(
            resources,
            chromeState,
            isTimelineScrubbing,
            state,
            isPlaying,
            timelineScaleName,
            request.day,
            request.startSecond,
            null,
            null
        )
        readTimelineView(timelineView)?.setCurrentSecond(request.startSecond)
        // Controls are forced visible and any pending auto-hide is cancelled, so the waiting state
        // is not hidden by an earlier timer.
        setPlayerControlsVisible(playerControlsVisible, chromeState, true)
        cancelPlayerControlsAutoHide(hidePlayerControlsJob)
        // The play state is rendered as not playing and buffering is shown, so the user sees a
        // loading state until the deferred start runs.
        renderPlayState(isPlaying, chromeState, scope, hidePlayerControlsJob, prepared, playbackEnded, isTimelineScrubbing, route, routePlaybackGuard, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, playerControlsVisible, playing = false)
        setBufferingVisible(playerBuffering, chromeState, true)
        return
    }
    // Pending is cleared before the empty-URL check. A ready surface with no URLs therefore drops
    // the request: nothing is pending, no run begins, and the earlier state stays as it was.
    setPendingStartRequest(pendingStartRequest, null)
    if (request.urls.isEmpty()) return
    // beginRun yields the token that every callback below compares with isCurrentRun; a callback
    // is handled only while the guard still treats this token as current.
    val startRun = routePlaybackGuard.beginRun()
    logRouteEvent(
        route,
        routePlaybackGuard,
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
        "play.start",
        "day=${request.day} second=${request.startSecond} urls=${request.urls.size} startRun=$startRun target=${identityTag(target)}"
    )
    // Any resume watchdog from an earlier run is cancelled before the new start, so it cannot act
    // on this request.
    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
    setCurrentRequest(currentRequest, request)
    setPlaybackAnchorSecond(playbackAnchorSecond, request.startSecond)
    setPlaybackEnded(playbackEnded, false)
    setPrepared(prepared, false)
    setPlaying(isPlaying, false)
    // Unlike the deferred path, this path also clears the background-resume flag, because a fresh
    // start replaces any resume in progress.
    setBackgroundResumeInFlight(backgroundResumeInFlight, false)
    setShouldResumePlaybackAfterBackground(shouldResumePlaybackAfterBackground, false)
    setPlaybackUsesAbsoluteClock(playbackUsesAbsoluteClock, false)
    setPlayerErrorMessage(playerErrorMessage, null)
    lastPlaybackProgressMarkMsRef.set(0L)
    setFirstFrameGeneration(firstFrameGeneration, 0)
    // The same timeline reset as the deferred path: the chrome starts at the request's start
    // second with no playback position until progress arrives.
    applyTimelinePresentation(
        resources,
        chromeState,
        isTimelineScrubbing,
        state,
        isPlaying,
        timelineScaleName,
        request.day,
        request.startSecond,
        null,
        null
    )
    readTimelineView(timelineView)?.setCurrentSecond(request.startSecond)
    setPlayerControlsVisible(playerControlsVisible, chromeState, true)
    cancelPlayerControlsAutoHide(hidePlayerControlsJob)
    renderPlayState(isPlaying, chromeState, scope, hidePlayerControlsJob, prepared, playbackEnded, isTimelineScrubbing, route, routePlaybackGuard, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, playerControlsVisible, playing = false)
    // Buffering stays visible from here until the first frame, an error, the end, or a resume
    // confirmed by progress.
    setBufferingVisible(playerBuffering, chromeState, true)
    // Each URL becomes one source, with its duration and begin and end seconds taken by index.
    // Missing entries become 0, and negative ones are raised to 0. For example, three URLs with
    // itemDurationsMs [-5, 6000] give durations 0, 6000 and 0.
    playbackController.start(
        config = CloudEncryptedPlaybackConfig(
            route.deviceId,
            request.urls.mapIndexed { index, url ->
                CloudEncryptedPlaybackSource(
                    url = url,
                    durationMs = request.itemDurationsMs.getOrNull(index)?.coerceAtLeast(0L) ?: 0L,
                    timestampBeginSeconds = request.itemBeginSeconds.getOrNull(index)?.coerceAtLeast(0L) ?: 0L,
                    timestampEndSeconds = request.itemEndSeconds.getOrNull(index)?.coerceAtLeast(0L) ?: 0L
                )
            }
        ),
        renderTarget = target,
        callback = object : CloudPlaybackCallback {
            // Connecting shows buffering and clears playerStatus, which removes an earlier status
            // such as the playback-ended text.
            override fun onConnecting() {
                if (!routePlaybackGuard.isCurrentRun(startRun)) return
                logRouteEvent(route, routePlaybackGuard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "callback.connecting", "run=$startRun")
                setBufferingVisible(playerBuffering, chromeState, true)
                updateChrome(chromeState) { it.copy(playerStatus = null) }
            }

            // The first frame is the point where the session counts as prepared and playing. It
            // cancels the resume watchdog and clears all background-resume state, including the
            // pause-guard deadline.
            override fun onFirstFrame() {
                if (!routePlaybackGuard.isCurrentRun(startRun)) return
                cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
                setPrepared(prepared, true)
                setPlaying(isPlaying, true)
                setPlaybackEnded(playbackEnded, false)
                setBackgroundResumeInFlight(backgroundResumeInFlight, false)
                setBackgroundResumePauseGuardUntilElapsedMs(backgroundResumePauseGuardUntilElapsedMs, 0L)
                setShouldResumePlaybackAfterBackground(shouldResumePlaybackAfterBackground, false)
                setPlayerErrorMessage(playerErrorMessage, null)
                // firstFrameGeneration was reset to 0 at start, so the first frame of a run makes
                // it 1, and each later onFirstFrame for the same run adds one more.
                setFirstFrameGeneration(firstFrameGeneration, readFirstFrameGeneration(firstFrameGeneration) + 1)
                setBufferingVisible(playerBuffering, chromeState, false)
                renderPlayState(isPlaying, chromeState, scope, hidePlayerControlsJob, prepared, playbackEnded, isTimelineScrubbing, route, routePlaybackGuard, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, playerControlsVisible, playing = true)
                logRouteEvent(route, routePlaybackGuard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "callback.firstFrame", "run=$startRun firstFrameGeneration=${readFirstFrameGeneration(firstFrameGeneration)}")
                // The stored mute flag is reapplied to the controller once frames flow, so the new
                // stream follows the current audio setting.
                applyAudioState(routePlaybackGuard, playbackController, isAudioMuted)
            }

            // A failure ends the session: the watchdog is cancelled, and an active recording is
            // finished before the state is reset.
            override fun onError(reason: CloudPlaybackFailureReason) {
                if (!routePlaybackGuard.isCurrentRun(startRun)) return
                cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
                // When recording, local media is marked changed and the record timer is stopped,
                // so the partial recording is picked up and the timer does not keep counting.
                if (readRecording(isRecording)) {
                    notifyLocalMediaChanged(mediaRepository, localMediaRefreshInvalidationStore, route)
                    stopRecordTimer(recordTimePlaceholder, recordTimerJob, isRecording, recordTimeText, chromeState)
                }
                setPrepared(prepared, false)
                setPlaying(isPlaying, false)
                setBackgroundResumeInFlight(backgroundResumeInFlight, false)
                setBackgroundResumePauseGuardUntilElapsedMs(backgroundResumePauseGuardUntilElapsedMs, 0L)
                setShouldResumePlaybackAfterBackground(shouldResumePlaybackAfterBackground, false)
                // The absolute-clock flag is cleared so that a later run starts again with
                // elapsed-position timeline updates.
                setPlaybackUsesAbsoluteClock(playbackUsesAbsoluteClock, false)
                setBufferingVisible(playerBuffering, chromeState, false)
                renderPlayState(isPlaying, chromeState, scope, hidePlayerControlsJob, prepared, playbackEnded, isTimelineScrubbing, route, routePlaybackGuard, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, playerControlsVisible, playing = false)
                // Controls are shown and the failure reason is turned into localized text through
                // the context, so the error stays on screen without the auto-hide.
                setPlayerControlsVisible(playerControlsVisible, chromeState, true)
                setPlayerErrorMessage(playerErrorMessage, reason.toUiText().asString(context))
                logRouteEvent(route, routePlaybackGuard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "callback.error", "run=$startRun message=${readPlayerErrorMessage(playerErrorMessage)}")
            }

            // Progress is the only sign of life during a background resume. A report with a
            // nonzero position or duration refreshes the progress mark and, if a resume was in
            // flight, confirms it.
            override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
                if (!routePlaybackGuard.isCurrentRun(startRun)) return
                if (positionMs > 0L || durationMs > 0L) {
                    lastPlaybackProgressMarkMsRef.set(System.currentTimeMillis())
                    if (readBackgroundResumeInFlight(backgroundResumeInFlight)) {
                        setBackgroundResumeInFlight(backgroundResumeInFlight, false)
                        // The pause guard is set 800 ms ahead on the elapsed-realtime clock. For
                        // example, at 120000 ms it reads 120800 ms. It is cleared to 0 on first
                        // frame, error and end.
                        setBackgroundResumePauseGuardUntilElapsedMs(backgroundResumePauseGuardUntilElapsedMs, SystemClock.elapsedRealtime() + 800L
                        )
                        cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
                        setBufferingVisible(playerBuffering, chromeState, false)
                        renderPlayState(isPlaying, chromeState, scope, hidePlayerControlsJob, prepared, playbackEnded, isTimelineScrubbing, route, routePlaybackGuard, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, playerControlsVisible, playing = true)
                        applyAudioState(routePlaybackGuard, playbackController, isAudioMuted)
                        logRouteEvent(route, routePlaybackGuard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "play.resume.active", "source=progress")
                    }
                }
                // Once a display timestamp has arrived, the absolute-clock flag is true and
                // elapsed updates are skipped, so the two sources do not both move the timeline.
                // Before that, even a zero position is passed through with the anchor second.
                if (!readPlaybackUsesAbsoluteClock(playbackUsesAbsoluteClock)) {
                    updateTimelineProgressFromElapsed(routePlaybackGuard, timelineView, isTimelineScrubbing, currentRequest, state, playbackAnchorSecond, lastRenderedPlaybackTimelinePosition, vm, resources, chromeState, isPlaying, timelineScaleName, positionMs)
                }
            }

            override fun onPlaybackDisplayTimestamp(timestampMs: Long) {
                // Timestamps of zero or less are ignored entirely, so they neither refresh the
                // mark nor switch the timeline to the absolute clock.
                if (!routePlaybackGuard.isCurrentRun(startRun) || timestampMs <= 0L) return
                lastPlaybackProgressMarkMsRef.set(System.currentTimeMillis())
                // From here until an error, the end or the next start, the timeline follows
                // display timestamps only.
                setPlaybackUsesAbsoluteClock(playbackUsesAbsoluteClock, true)
                // This confirms a background resume in the same way as the progress path, and logs
                // a different source so the two can be told apart.
                if (readBackgroundResumeInFlight(backgroundResumeInFlight)) {
                    setBackgroundResumeInFlight(backgroundResumeInFlight, false)
                    setBackgroundResumePauseGuardUntilElapsedMs(backgroundResumePauseGuardUntilElapsedMs, SystemClock.elapsedRealtime() + 800L
                    )
                    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
                    setBufferingVisible(playerBuffering, chromeState, false)
                    renderPlayState(isPlaying, chromeState, scope, hidePlayerControlsJob, prepared, playbackEnded, isTimelineScrubbing, route, routePlaybackGuard, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, playerControlsVisible, playing = true)
                    applyAudioState(routePlaybackGuard, playbackController, isAudioMuted)
                    logRouteEvent(route, routePlaybackGuard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "play.resume.active", "source=displayTimestamp")
                }
                // The timeline is updated from the timestamp on every accepted call, whether or
                // not a resume was confirmed just before.
                updateTimelineProgressFromDisplayTimestamp(routePlaybackGuard, timelineView, isTimelineScrubbing, state, lastRenderedPlaybackTimelinePosition, vm, resources, chromeState, isPlaying, timelineScaleName, timestampMs)
            }

            // onPlaybackEnded is the only place that sets playbackEnded to true. Every start and
            // every first frame clears it again.
            override fun onPlaybackEnded() {
                if (!routePlaybackGuard.isCurrentRun(startRun)) return
                cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
                // A recording still running when the stream ends is finalized the same way as on
                // error: media is marked changed and the timer is stopped.
                if (readRecording(isRecording)) {
                    notifyLocalMediaChanged(mediaRepository, localMediaRefreshInvalidationStore, route)
                    stopRecordTimer(recordTimePlaceholder, recordTimerJob, isRecording, recordTimeText, chromeState)
                }
                setPrepared(prepared, false)
                setPlaying(isPlaying, false)
                setPlaybackEnded(playbackEnded, true)
                setBackgroundResumeInFlight(backgroundResumeInFlight, false)
                setBackgroundResumePauseGuardUntilElapsedMs(backgroundResumePauseGuardUntilElapsedMs, 0L)
                setShouldResumePlaybackAfterBackground(shouldResumePlaybackAfterBackground, false)
                setPlaybackUsesAbsoluteClock(playbackUsesAbsoluteClock, false)
                setBufferingVisible(playerBuffering, chromeState, false)
                // The ended status is shown in the chrome. The next onConnecting clears it when
                // playback starts again.
                updateChrome(chromeState) { it.copy(playerStatus = UiText.Resource(R.string.playback_ended)) }
                renderPlayState(isPlaying, chromeState, scope, hidePlayerControlsJob, prepared, playbackEnded, isTimelineScrubbing, route, routePlaybackGuard, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, playerControlsVisible, playing = false)
                // Controls are left visible at the end, so the user can act without tapping to
                // reveal them.
                setPlayerControlsVisible(playerControlsVisible, chromeState, true)
                logRouteEvent(route, routePlaybackGuard, prepared, isPlaying, playbackEnded, playerBuffering, currentRequest, pendingStartRequest, shouldResumePlaybackAfterBackground, surfaceReady, surfaceHostGeneration, previewView, renderTarget, "callback.ended", "run=$startRun")
            }
        }
    )
}
