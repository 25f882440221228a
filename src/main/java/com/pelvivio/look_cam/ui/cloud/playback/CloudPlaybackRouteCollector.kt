/*
 * Bridges a flow of CloudPlaybackPlayRequest values to startInlinePlayback by implementing
 * FlowCollector, so a coroutine can pass this object straight to collect. The class adds only
 * gating and logging. Each emitted request is checked against the route run guard, logged
 * alongside the player and surface state holders, and then handed on with the Compose state, job
 * slots, repository, controller and view model captured at construction. The MutableState and
 * MutableIntState holders are shared with whoever built the collector, so every write that
 * startInlinePlayback makes to them is visible to readers of those same objects. For that reason
 * the constructor must receive the very instances the screen observes, not copies.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore

// Collects play requests from the view model and starts inline playback while the route is active.
internal class CloudPlaybackRouteCollector(
    private val routePlaybackGuard: CloudPlaybackRouteRunGuard,
    private val route: CloudPlaybackRoute,
    private val prepared: androidx.compose.runtime.MutableState<Boolean>,
    private val isPlaying: androidx.compose.runtime.MutableState<Boolean>,
    private val playbackEnded: androidx.compose.runtime.MutableState<Boolean>,
    private val playerBuffering: androidx.compose.runtime.MutableState<Boolean>,
    private val currentRequest: androidx.compose.runtime.MutableState<CloudPlaybackPlayRequest?>,
    private val pendingStartRequest: androidx.compose.runtime.MutableState<CloudPlaybackPlayRequest?>,
    private val shouldResumePlaybackAfterBackground: androidx.compose.runtime.MutableState<Boolean>,
    private val surfaceReady: androidx.compose.runtime.MutableState<Boolean>,
    private val surfaceHostGeneration: androidx.compose.runtime.MutableIntState,
    private val previewView: androidx.compose.runtime.MutableState<DisplayManagerView?>,
    private val renderTarget: androidx.compose.runtime.MutableState<YuvRenderTarget?>,
    private val lastPlaybackProgressMarkMsRef: java.util.concurrent.atomic.AtomicLong,
    private val playbackController: CloudEncryptedPlaybackController,
    private val routeResumed: androidx.compose.runtime.MutableState<Boolean>,
    private val playbackAnchorSecond: androidx.compose.runtime.MutableIntState,
    private val playbackUsesAbsoluteClock: androidx.compose.runtime.MutableState<Boolean>,
    private val playerErrorMessage: androidx.compose.runtime.MutableState<String?>,
    private val firstFrameGeneration: androidx.compose.runtime.MutableIntState,
    private val resources: android.content.res.Resources,
    private val chromeState: androidx.compose.runtime.MutableState<CloudPlaybackChromeState>,
    private val isTimelineScrubbing: androidx.compose.runtime.MutableState<Boolean>,
    private val uiState: androidx.compose.runtime.State<CloudPlaybackUiState>,
    private val timelineScaleName: androidx.compose.runtime.MutableState<String>,
    private val timelineView: androidx.compose.runtime.MutableState<CloudPlaybackTimelineView?>,
    private val playerControlsVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val hidePlayerControlsJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val playbackResumeWatchdogJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val backgroundResumeInFlight: androidx.compose.runtime.MutableState<Boolean>,
    private val backgroundResumePauseGuardUntilElapsedMs: androidx.compose.runtime.MutableLongState,
    private val isAudioMuted: androidx.compose.runtime.MutableState<Boolean>,
    private val context: android.content.Context,
    private val isRecording: androidx.compose.runtime.MutableState<Boolean>,
    private val mediaRepository: MediaRepository,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore,
    private val recordTimePlaceholder: String,
    private val recordTimerJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val recordTimeText: androidx.compose.runtime.MutableState<String>,
    private val lastRenderedPlaybackTimelinePosition: androidx.compose.runtime.MutableState<CloudPlaybackTimelinePosition?>,
    private val viewModel: CloudPlaybackViewModel,
) : kotlinx.coroutines.flow.FlowCollector<CloudPlaybackPlayRequest> {
    // Flow collection calls this once per emitted value and waits for it to return before
    // delivering the next one. A second play request is therefore not seen here until the
    // startInlinePlayback call for the first has returned. Because emit suspends, any suspension
    // inside startInlinePlayback also holds back later requests.
    override suspend fun emit(request: CloudPlaybackPlayRequest) {
        // Requests that arrive while the route run guard reports inactive are dropped with no log
        // entry. A late emission from the view model therefore never reaches the controller or
        // writes to the shared state holders.
        if (!routePlaybackGuard.isActive()) return
        // Logging happens before startInlinePlayback runs, so any values logRouteEvent reads from
        // the passed holders are the ones in place before this request changes them. The event tag
        // is fixed as "vm.playRequest". The detail text comes from the request: a request with
        // startSecond 3600 and two URLs produces "second=3600 urls=2" after the day part. Only the
        // count of URLs is written, never the URLs themselves.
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
            "vm.playRequest",
            "day=${request.day} second=${request.startSecond} urls=${request.urls.size}",
        )
        // Named arguments map a few constructor fields onto different parameter names:
        // routeResumed is passed as resumePending, uiState as state, and viewModel as vm. The
        // request itself goes last. Because every argument is named, reordering the constructor or
        // the target signature is harmless. Renaming a parameter of startInlinePlayback, however,
        // means updating it here as well. Keep routeResumed wired to resumePending when editing,
        // since the two names do not match.
        startInlinePlayback(
            routePlaybackGuard = routePlaybackGuard,
            lastPlaybackProgressMarkMsRef = lastPlaybackProgressMarkMsRef,
            playbackController = playbackController,
            route = route,
            renderTarget = renderTarget,
            surfaceReady = surfaceReady,
            resumePending = routeResumed,
            prepared = prepared,
            isPlaying = isPlaying,
            playbackEnded = playbackEnded,
            playerBuffering = playerBuffering,
            currentRequest = currentRequest,
            pendingStartRequest = pendingStartRequest,
            shouldResumePlaybackAfterBackground = shouldResumePlaybackAfterBackground,
            surfaceHostGeneration = surfaceHostGeneration,
            previewView = previewView,
            playbackAnchorSecond = playbackAnchorSecond,
            playbackUsesAbsoluteClock = playbackUsesAbsoluteClock,
            playerErrorMessage = playerErrorMessage,
            firstFrameGeneration = firstFrameGeneration,
            resources = resources,
            chromeState = chromeState,
            isTimelineScrubbing = isTimelineScrubbing,
            state = uiState,
            timelineScaleName = timelineScaleName,
            timelineView = timelineView,
            playerControlsVisible = playerControlsVisible,
            hidePlayerControlsJob = hidePlayerControlsJob,
            scope = scope,
            playbackResumeWatchdogJob = playbackResumeWatchdogJob,
            backgroundResumeInFlight = backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
            isAudioMuted = isAudioMuted,
            context = context,
            isRecording = isRecording,
            mediaRepository = mediaRepository,
            localMediaRefreshInvalidationStore = localMediaRefreshInvalidationStore,
            recordTimePlaceholder = recordTimePlaceholder,
            recordTimerJob = recordTimerJob,
            recordTimeText = recordTimeText,
            lastRenderedPlaybackTimelinePosition = lastRenderedPlaybackTimelinePosition,
            vm = viewModel,
            request = request,
        )
    }
}
