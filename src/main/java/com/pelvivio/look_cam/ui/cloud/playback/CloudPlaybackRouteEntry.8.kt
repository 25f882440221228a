/*
 * Decides when cloud playback may start or resume, using readiness flags held in shared Compose
 * state holders. One function resumes the player after a return from the background. The other
 * starts a queued inline play request. Each function checks its preconditions in a fixed order and
 * logs the first one that fails through logRouteEvent under a "play.*" event name. When a function
 * has to wait, it leaves the request in place (resumeRequested with deferredResume set, or
 * pendingRequest), so a later call can finish the work. Once every check passes, each function
 * clears its request flags before it acts.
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Resumes playback after the app returns from the background, once the player is prepared
// and the surface and display view are ready.
internal fun resumePlaybackAfterBackgroundIfReady(
    controller: CloudEncryptedPlaybackController,
    resumeRequested: MutableState<Boolean>,
    deferredResume: MutableState<Boolean>,
    prepared: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    guard: CloudPlaybackRouteRunGuard,
    loading: MutableState<Boolean>,
    bufferingVisible: MutableState<Boolean>,
    inlineRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingRequest: MutableState<CloudPlaybackPlayRequest?>,
    surfaceReady: MutableState<Boolean>,
    retryCount: MutableIntState,
    displayView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    resumeAttempts: MutableLongState,
    resumeInFlight: MutableState<Boolean>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    controlsVisible: MutableState<Boolean>,
    controlsAutoHideJob: MutableState<Job?>,
    resumeSequence: AtomicLong,
    scope: CoroutineScope,
    watchdogRetries: MutableIntState,
    watchdogJob: MutableState<Job?>,
    errorMessage: MutableState<String?>,
    model: CloudPlaybackViewModel,
    showTimeline: MutableState<Boolean>,
    timelineView: MutableState<CloudPlaybackTimelineView?>,
    uiState: State<CloudPlaybackUiState>,
    seekJob: MutableState<Job?>,
    seekRetryJob: MutableState<Job?>,
    dragPosition: MutableState<CloudPlaybackTimelinePosition?>,
    dragActive: MutableState<Boolean>,
    progressTickerJob: MutableState<Job?>,
    lastProgressRealtimeMs: MutableLongState,
    muted: MutableState<Boolean>,
    mediaRepository: MediaRepository,
    refreshInvalidationStore: RefreshInvalidationStore,
    deviceId: String,
    refreshDiagnosticsHideJob: MutableState<Job?>,
    refreshDiagnosticsMessage: MutableState<String>,
    pendingTimelineSeek: MutableState<CloudPlaybackTimelinePosition?>,
    isFullscreen: MutableState<Boolean>,
    resources: Resources,
    statusMessage: MutableState<String>,
    source: String,
) {
    // With no resume requested there is nothing to defer, so deferredResume is cleared and cannot
    // stay true on its own.
    if (!resumeRequested.value) {
        deferredResume.value = false
        return
    }
    // Only a prepared player that has not ended is resumed; every other case falls to the else
    // branch and drops the request.
    if (prepared.value && !ended.value) {
        // Either a missing surface or a null display view blocks the resume. resumeRequested stays
        // true and deferredResume is set, so a later call can retry once both are available.
        if (!surfaceReady.value || displayView.value == null) {
            deferredResume.value = true
            logRouteEvent(
                route,
                guard,
                prepared,
                loading,
                ended,
                bufferingVisible,
                inlineRequest,
                pendingRequest,
                resumeRequested,
                surfaceReady,
                retryCount,
                displayView,
                renderTarget,
                "play.resume.defer",
                "source=$source reason=surface_not_ready",
            )
            // Returning here leaves resumeRequested untouched; that flag is what keeps the request
            // alive for the next call.
            return
        }
        // Both flags are cleared before resuming, so a repeated call for the same request takes
        // the early return at the top instead of resuming twice.
        resumeRequested.value = false
        deferredResume.value = false
        // Each resume gets a fresh attempt id that is one higher than the last. For example, a
        // counter at 4 becomes 5, and "attempt=5" appears in the log.
        val newAttemptId = resumeAttempts.longValue + 1L
        resumeAttempts.longValue = newAttemptId
        // Marks a resume as in flight; the same holder is passed on to the watchdog below.
        resumeInFlight.value = true
        logRouteEvent(
            route,
            guard,
            prepared,
            loading,
            ended,
            bufferingVisible,
            inlineRequest,
            pendingRequest,
            resumeRequested,
            surfaceReady,
            retryCount,
            displayView,
            renderTarget,
            "play.resume.request",
            "source=$source attempt=$newAttemptId",
        )
        // Show the buffering indicator and the controls while playback resumes.
        setBufferingVisible(bufferingVisible, chromeState, true)
        setPlayerControlsVisible(controlsVisible, chromeState, true)
        controller.resume()
        // Cancelling auto-hide after showing the controls stops an earlier scheduled hide job from
        // taking them away while the resume is pending.
        cancelPlayerControlsAutoHide(controlsAutoHideJob)
        // The watchdog is scheduled only after controller.resume() has been called. It receives
        // the resume sequence, its own retry counter and job holder, the rest of the route state,
        // and "background.resume.timeout" as its tag.
        schedulePlaybackResumeWatchdog(
            guard,
            resumeSequence,
            scope,
            inlineRequest,
            watchdogRetries,
            watchdogJob,
            route,
            prepared,
            loading,
            ended,
            bufferingVisible,
            pendingRequest,
            resumeRequested,
            surfaceReady,
            retryCount,
            displayView,
            renderTarget,
            errorMessage,
            model,
            showTimeline,
            timelineView,
            chromeState,
            uiState,
            controller,
            seekJob,
            seekRetryJob,
            dragPosition,
            dragActive,
            controlsAutoHideJob,
            progressTickerJob,
            resumeInFlight,
            lastProgressRealtimeMs,
            muted,
            mediaRepository,
            refreshInvalidationStore,
            deviceId,
            refreshDiagnosticsHideJob,
            refreshDiagnosticsMessage,
            pendingTimelineSeek,
            isFullscreen,
            controlsVisible,
            resources,
            statusMessage,
            "background.resume.timeout",
        )
    } else {
        // The player is unprepared or already ended, so the request is discarded rather than
        // deferred. The log records both flags, for example "prepared=false ended=false".
        resumeRequested.value = false
        deferredResume.value = false
        logRouteEvent(
            route,
            guard,
            prepared,
            loading,
            ended,
            bufferingVisible,
            inlineRequest,
            pendingRequest,
            resumeRequested,
            surfaceReady,
            retryCount,
            displayView,
            renderTarget,
            "play.resume.skip",
            "source=$source prepared=${prepared.value} ended=${ended.value}",
        )
    }
}

// Starts the pending inline playback request once the render target, the surface and the
// resume state are ready.
internal fun startPendingInlinePlaybackIfNeeded(
    guard: CloudPlaybackRouteRunGuard,
    startInlinePlaybackAction: Ref.ObjectRef<(CloudPlaybackPlayRequest) -> Unit>,
    pendingRequest: MutableState<CloudPlaybackPlayRequest?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    route: CloudPlaybackRoute,
    prepared: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    bufferingVisible: MutableState<Boolean>,
    inlineRequest: MutableState<CloudPlaybackPlayRequest?>,
    resumeRequested: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    retryCount: MutableIntState,
    displayView: MutableState<DisplayManagerView?>,
    resumeReady: MutableState<Boolean>,
    source: String,
) {
    // When the guard reports the route inactive, nothing is started or logged, and any pending
    // request is kept as it is.
    if (!guard.isActive()) return
    // With no queued request there is nothing to start, and no log entry is written.
    val pending = pendingRequest.value ?: return
    // The checks run in this order: render target, then surface, then resume readiness. The first
    // one that fails logs its "wait_*" reason and returns, leaving pendingRequest set for a later
    // call. Each log line carries the request's day, start second and URL count.
    if (renderTarget.value == null) {
        logRouteEvent(
            route,
            guard,
            prepared,
            loading,
            ended,
            bufferingVisible,
            inlineRequest,
            pendingRequest,
            resumeRequested,
            surfaceReady,
            retryCount,
            displayView,
            renderTarget,
            "play.pending.wait_target",
            "source=$source day=${pending.day} second=${pending.startSecond} urls=${pending.urls.size}",
        )
        return
    }
    // This point is reached only with a render target present, so this wait means the surface is
    // the missing piece.
    if (!surfaceReady.value) {
        logRouteEvent(
            route,
            guard,
            prepared,
            loading,
            ended,
            bufferingVisible,
            inlineRequest,
            pendingRequest,
            resumeRequested,
            surfaceReady,
            retryCount,
            displayView,
            renderTarget,
            "play.pending.wait_surface",
            "source=$source day=${pending.day} second=${pending.startSecond} urls=${pending.urls.size}",
        )
        return
    }
    // Even with a target and a surface ready, the request waits until resumeReady is true.
    if (!resumeReady.value) {
        logRouteEvent(
            route,
            guard,
            prepared,
            loading,
            ended,
            bufferingVisible,
            inlineRequest,
            pendingRequest,
            resumeRequested,
            surfaceReady,
            retryCount,
            displayView,
            renderTarget,
            "play.pending.wait_resume",
            "source=$source day=${pending.day} second=${pending.startSecond} urls=${pending.urls.size}",
        )
        return
    }
    // The consume event is logged before the request is cleared, so the log shows the state as it
    // was just before consumption.
    logRouteEvent(
        route,
        guard,
        prepared,
        loading,
        ended,
        bufferingVisible,
        inlineRequest,
        pendingRequest,
        resumeRequested,
        surfaceReady,
        retryCount,
        displayView,
        renderTarget,
        "play.pending.consume",
        "source=$source day=${pending.day} second=${pending.startSecond} urls=${pending.urls.size}",
    )
    // The request is cleared before the action runs, so any later call finds nothing queued and
    // cannot start the same request a second time.
    pendingRequest.value = null
    // The action is read from a Ref.ObjectRef. A null element throws
    // UninitializedPropertyAccessException, and by that point pendingRequest has already been
    // cleared.
    val action = startInlinePlaybackAction.element
        ?: throw UninitializedPropertyAccessException(
            "lateinit property startInlinePlaybackAction has not been initialized"
        )
    // The action receives the request as it was captured at the top of the function, not a re-read
    // of pendingRequest.
    action.invoke(pending)
}
