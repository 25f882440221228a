/*
 * Tears down a cloud playback route when its Compose disposable effect ends. The class holds the
 * route's shared state holders, actions, playback controller and coroutine scope, and dispose
 * works through them in a fixed order. It logs the entry state, deactivates the run guard, resets
 * orientation, closes the date picker and releases both actions. It then cancels the feedback and
 * timeline jobs, pauses the preview host, clears the surface and scrub references, stops inline
 * playback, and finally releases the device's retained controller. The helpers get the same
 * MutableState instances the UI uses, so they read and write the route's live state directly.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.app.DatePickerDialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds references to the route's own state objects, not snapshots of their values, so every write
 * in dispose lands on the state the rest of the route observes.
 */
private class CloudPlaybackRouteDisposeEffect(
    private val routePlaybackGuard: CloudPlaybackRouteRunGuard,
    private val orientationController: PlaybackFullscreenOrientationController,
    private val activity: MainActivity,
    private val datePickerAction: SingleFlightAction,
    private val recordToggleAction: SingleFlightAction,
    private val route: CloudPlaybackRoute,
    private val prepared: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val playbackEnded: MutableState<Boolean>,
    private val playerBuffering: MutableState<Boolean>,
    private val currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    private val pendingStartRequest: MutableState<CloudPlaybackPlayRequest?>,
    private val shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    private val surfaceReady: MutableState<Boolean>,
    private val surfaceHostGeneration: MutableIntState,
    private val previewView: MutableState<DisplayManagerView?>,
    private val renderTarget: MutableState<YuvRenderTarget?>,
    private val routeResumed: MutableState<Boolean>,
    private val pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    private val activeDatePicker: MutableState<DatePickerDialog?>,
    private val backgroundStopRecordingJob: MutableState<Job?>,
    private val hidePlayPauseFeedbackJob: MutableState<Job?>,
    private val playPauseFeedbackVisible: MutableState<Boolean>,
    private val timelineView: MutableState<CloudPlaybackTimelineView?>,
    private val glViewResumed: MutableState<Boolean>,
    private val activeScrubBaseDay: MutableState<String?>,
    private val lastScrubPreviewDay: MutableState<String?>,
    private val lastRenderedPlaybackTimelinePosition: MutableState<CloudPlaybackTimelinePosition?>,
    private val pendingTimelinePlayJob: MutableState<Job?>,
    private val pendingTimelinePlaybackPosition: MutableState<CloudPlaybackTimelinePosition?>,
    private val timelinePlaybackDelayPassed: MutableState<Boolean>,
    private val playbackController: CloudEncryptedPlaybackController,
    private val lastPlaybackProgressMarkMsRef: AtomicLong,
    private val hidePlayerControlsJob: MutableState<Job?>,
    private val playbackResumeWatchdogJob: MutableState<Job?>,
    private val hideScrubTimeJob: MutableState<Job?>,
    private val backgroundResumeInFlight: MutableState<Boolean>,
    private val backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    private val isRecording: MutableState<Boolean>,
    private val mediaRepository: MediaRepository,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore,
    private val recordTimePlaceholder: String,
    private val recordTimerJob: MutableState<Job?>,
    private val recordTimeText: MutableState<String>,
    private val chromeState: MutableState<CloudPlaybackChromeState>,
    private val playbackUsesAbsoluteClock: MutableState<Boolean>,
    private val playerErrorMessage: MutableState<String?>,
    private val firstFrameGeneration: MutableIntState,
    private val scope: CoroutineScope,
    private val isTimelineScrubbing: MutableState<Boolean>,
    private val playerControlsVisible: MutableState<Boolean>,
    private val state: androidx.compose.runtime.State<CloudPlaybackUiState>,
    private val resources: android.content.res.Resources,
    private val timelineScaleName: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // Logs before anything is changed, so the "route.dispose" entry records prepared, playing,
        // buffering, request and surface values as they were when disposal began.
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
            "route.dispose"
        )
        // Deactivation goes first: afterwards isCurrentRun returns false for every generation, so
        // any work still holding a run number treats the route as gone before the later teardown
        // steps run.
        routePlaybackGuard.deactivate()
        // Clears the resume flags so a resume that was waiting on the surface cannot be triggered
        // by the surface changes below.
        routeResumed.value = false
        pendingResumeAfterSurfaceReady.value = false
        // The fullscreen controller is reset before the activity re-syncs, so the activity derives
        // its orientation policy from the current route rather than from leftover fullscreen
        // state.
        orientationController.resetForDispose()
        activity.syncOrientationPolicyWithCurrentRoute()
        // The dismiss listener is cleared before dismiss, because dismissing a dialog calls its
        // on-dismiss listener, and that callback would otherwise run during teardown.
        activeDatePicker.value?.setOnDismissListener(null)
        activeDatePicker.value?.dismiss()
        activeDatePicker.value = null
        // Both single-flight actions are released here so that neither remains held after the
        // route is gone.
        datePickerAction.release()
        recordToggleAction.release()
        cancelBackgroundStopRecording(backgroundStopRecordingJob)
        cancelPlayPauseFeedback(
            hidePlayPauseFeedbackJob,
            playPauseFeedbackVisible
        )
        timelineView.value = null
        // Runs while surfaceReady, previewView and renderTarget still hold their live values,
        // which are nulled only on the lines after it. It is tagged "lifecycle.dispose" to set it
        // apart from the earlier "route.dispose" log.
        pausePreviewHost(
            glViewResumed,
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
            "lifecycle.dispose"
        )
        // Drops the surface, preview view and render target references only after the preview host
        // has been paused with them.
        surfaceReady.value = false
        previewView.value = null
        renderTarget.value = null
        // Resets the scrub and last-rendered timeline markers so no stale day or position survives
        // into a later use of these states.
        activeScrubBaseDay.value = null
        lastScrubPreviewDay.value = null
        lastRenderedPlaybackTimelinePosition.value = null
        cancelPendingTimelinePlayback(
            pendingTimelinePlayJob,
            pendingTimelinePlaybackPosition,
            timelinePlaybackDelayPassed
        )
        // Stopping playback comes after the guard is deactivated, the surface references are
        // cleared and the pending timeline job is cancelled, and before the retained controller is
        // released below. It receives every job and flag it may need to cancel or reset, plus a
        // final true argument.
        stopInlinePlayback(
            routePlaybackGuard,
            playbackController,
            lastPlaybackProgressMarkMsRef,
            route,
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
            backgroundStopRecordingJob,
            pendingTimelinePlayJob,
            pendingTimelinePlaybackPosition,
            timelinePlaybackDelayPassed,
            hidePlayerControlsJob,
            playbackResumeWatchdogJob,
            hideScrubTimeJob,
            backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs,
            isRecording,
            mediaRepository,
            localMediaRefreshInvalidationStore,
            recordTimePlaceholder,
            recordTimerJob,
            recordTimeText,
            chromeState,
            lastRenderedPlaybackTimelinePosition,
            playbackUsesAbsoluteClock,
            playerErrorMessage,
            firstFrameGeneration,
            scope,
            isTimelineScrubbing,
            playerControlsVisible,
            state,
            resources,
            timelineScaleName,
            true
        )
        // 路由销毁时释放为该设备保留的云回放控制器。
        ServiceLocator.releaseRetainedCloudEncryptedPlaybackController(
            route.deviceId,
            "cloudPlayback.dispose"
        )
    }

}
