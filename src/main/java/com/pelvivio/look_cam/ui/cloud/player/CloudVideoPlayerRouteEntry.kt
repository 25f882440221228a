/*
 * Hosts the cloud video player screen for one navigation route. It picks between plain URIs and an
 * encrypted path (a local file or encrypted URLs), then keeps all playback, surface, orientation
 * and dialog state in per-entry Compose state holders. It passes those holders to top-level
 * helpers that run the player. The entry-token effect resets state and queues the first start.
 * Lifecycle events, surface callbacks and screen gestures drive playback from then on. A
 * disposable effect keyed on the same token tears everything down, so a new entry token starts
 * from clean state.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import com.pelvivio.look_cam.darkPreviewFullscreenSystemBarProfile
import com.pelvivio.look_cam.darkPreviewSystemBarProfile
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.compose.interop.ApplySystemBarProfile
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

private const val CLOUD_VIDEO_ENCRYPTED_RESUME_PAUSE_GUARD_MS = 800L
private const val CLOUD_VIDEO_ENCRYPTED_RESUME_WATCHDOG_MS = 4000L
private const val CLOUD_VIDEO_PLAYER_ROUTE_TAG = "CloudVideoPlayerRoute"
private const val PLAYBACK_CENTER_FEEDBACK_MS = 500L

/**
 * Every state holder is keyed on route.entryToken, so opening the same route with a new token
 * discards the old values, including the saveable ones. The helpers below read and write these
 * holders directly rather than returning results, so the composable shares one set of state with
 * all of them.
 */
@Composable
fun CloudVideoPlayerRouteEntry(
    route: CloudVideoPlayerRoute,
    onNavigateUp: () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val resources = LocalResources.current
    // Resolved once per composition and used as the duration text whenever durations are reset or
    // not yet known.
    val playbackTimePlaceholder = resources.getString(R.string.playback_time_placeholder)
    // The activity is needed for requestedOrientation in the orientation controller and is also
    // handed to teardown.
    val activity = rememberMainActivity()
    // This scope belongs to the composition rather than to any single effect, so jobs launched in
    // it by the helpers outlive effect restarts and are tracked in the Job holders below.
    val scope = rememberCoroutineScope()
    // Keyed on deviceId only, not on the entry token, so a new token for the same device reuses
    // the same controller.
    val controller = remember(route.deviceId) {
        ServiceLocator.cloudEncryptedPlaybackController(route.deviceId)
    }
    // Rebuilt when the token or either URL input changes; this list is what the non-encrypted
    // paths index with currentSourceIndex.
    val sourceUris = remember(route.entryToken, route.url, route.urlList) {
        buildCloudVideoPlayerSourceUris(route.url, route.urlList)
    }
    val encryptedSourceUrls = remember(route.entryToken, route.url, route.urlList) {
        buildCloudVideoPlayerEncryptedSourceUrls(route.url, route.urlList)
    }
    // Encrypted mode applies when a local path is set or at least one encrypted URL was built. For
    // example, a blank localPath with two encrypted URLs gives true, and a blank localPath with
    // none gives false, so playback goes through the plain sources.
    val encryptedMode = remember(route.entryToken, route.localPath, encryptedSourceUrls) {
        route.localPath.isNotBlank() || encryptedSourceUrls.isNotEmpty()
    }
    // A local file takes precedence over the remote encrypted sources.
    val encryptedSourceSeeds = remember(route.entryToken, route.localPath, encryptedSourceUrls) {
        // In that case the seeds hold exactly one element, the local path; otherwise they are the
        // URL list, which is empty outside encrypted mode.
        if (route.localPath.isNotBlank()) {
            listOf(route.localPath)
        } else {
            encryptedSourceUrls
        }
    }
    // Durations are inferred from the seeds together with the route's per-item durations and its
    // title, and they are recomputed only when one of those inputs or the token changes.
    val inferredEncryptedSourceDurationsMs = remember(
        route.entryToken,
        encryptedSourceSeeds,
        route.playlistItemDurationsMs,
        route.titleText,
    ) {
        inferEncryptedSourceDurations(encryptedSourceSeeds, route.playlistItemDurationsMs, route.titleText)
    }
    // One guard per entry. It is passed to nearly every start, reload, surface and lifecycle
    // helper and to teardown.
    val routePlaybackGuard = remember(route.entryToken) { CloudVideoPlayerRouteRunGuard() }
    // A plain remember, not saveable, so after activity recreation the UI state starts from its
    // defaults and is rebuilt by the start effect.
    val screenState = remember(route.entryToken) {
        mutableStateOf(CloudVideoPlayerUiState())
    }
    // View references are plain remembered, because live Android views cannot be saved; the
    // configure and release callbacks passed to the screen set and clear them.
    val videoView = remember(route.entryToken) { mutableStateOf<VideoView?>(null) }
    val displayManagerView = remember(route.entryToken) { mutableStateOf<DisplayManagerView?>(null) }
    // Bumped by the lifecycle handler, and passed to the screen as a key for the player view, so
    // changing it lets the screen build a fresh view.
    val playerViewKey = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    // This and the other rememberSaveable holders (index, position, flags, durations, generations)
    // survive activity recreation, so playback can pick up where it was.
    val prepared = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val currentSourceIndex = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    val resumePositionMs = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    val isTracking = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val controlsVisible = rememberSaveable(route.entryToken) { mutableStateOf(true) }
    val isFullscreen = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val fullscreenOrientationLocked = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val fullscreenEntrySource = rememberSaveable(route.entryToken) {
        mutableStateOf<FullscreenEntrySource?>(null)
    }
    val encryptedIsPlaying = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Starts as true, so the first start attempt is not blocked waiting for a resume event.
    val routeResumed = remember(route.entryToken) { mutableStateOf(true) }
    val surfaceReady = remember(route.entryToken) { mutableStateOf(false) }
    val displaySurfaceAttached = remember(route.entryToken) { mutableStateOf(false) }
    val routeStopped = remember(route.entryToken) { mutableStateOf(false) }
    // The render target is set and cleared by the preview view callbacks and is checked before a
    // pending start can run.
    val renderTarget = remember(route.entryToken) { mutableStateOf<YuvRenderTarget?>(null) }
    val sourceDurationsMs = rememberSaveable(route.entryToken) { mutableStateOf(emptyList<Long>()) }
    val playbackEndedDialogShown = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val pendingInitialStart = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val shouldResumePlaybackAfterBackground = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Each Job holder keeps the last launched job so that a newer launch or teardown can cancel
    // it.
    val playbackEndedDialogJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val progressJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val autoHideJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val centerFeedbackJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val encryptedResumeWatchdogJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val centerPlayFeedbackVisible = remember(route.entryToken) { mutableStateOf(false) }
    val centerPauseFeedbackVisible = remember(route.entryToken) { mutableStateOf(false) }
    // The generation counters are passed to the encrypted start, reload and lifecycle paths;
    // saving them keeps their values across recreation.
    val encryptedFirstFrameGeneration = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    val encryptedProgressGeneration = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    val backgroundResumeInFlight = remember(route.entryToken) { mutableStateOf(false) }
    // Holds an elapsed-time deadline in milliseconds; 0 means no deadline is set.
    val backgroundResumePauseGuardUntilElapsedMs = rememberSaveable(route.entryToken) { mutableLongStateOf(0L) }
    val pendingOrientationRestore = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // These Ref holders are created fresh on each composition and filled in below in the same
    // pass. Lambdas defined before the assignment can still call through .element, and
    // startPlayback can hand itself to onSourcesResolved.
    val startPlayback = Ref.ObjectRef<(Boolean) -> Unit>()
    val reloadPlaybackAction = Ref.ObjectRef<() -> Unit>()
    val onOrientationChanged = Ref.ObjectRef<(Int) -> Unit>()

    // The fullscreen bar profile is used only while nothing but the video is shown.
    val immersiveFullscreen = isFullscreen.value &&
        !controlsVisible.value &&
        !screenState.value.isError &&
        !screenState.value.isLoading &&
        !screenState.value.isBuffering
    // Re-applied on every composition, so the bar profile follows immersiveFullscreen as controls,
    // errors or loading change.
    ApplySystemBarProfile(
        route.entryToken,
        if (immersiveFullscreen) darkPreviewFullscreenSystemBarProfile else darkPreviewSystemBarProfile,
    )

    // forceRestart is forwarded as the last argument; the seek path below invokes it with true
    // after moving resumePositionMs.
    startPlayback.element = { forceRestart ->
        onSourcesResolved(
            encryptedMode, sourceUris, routePlaybackGuard, route, encryptedSourceUrls, controller,
            renderTarget, sourceDurationsMs, screenState, encryptedResumeWatchdogJob, prepared,
            encryptedIsPlaying, backgroundResumeInFlight, backgroundResumePauseGuardUntilElapsedMs,
            shouldResumePlaybackAfterBackground, encryptedFirstFrameGeneration, encryptedProgressGeneration,
            controlsVisible, autoHideJob, inferredEncryptedSourceDurationsMs, scope, isFullscreen, isTracking,
            playbackEndedDialogShown, videoView, context, playbackEndedDialogJob, startPlayback, onNavigateUp,
            resources, encryptedSourceSeeds, currentSourceIndex, resumePositionMs, playbackTimePlaceholder,
            forceRestart,
        )
    }
    // This holds the same call as the retry lambda passed to the screen. It is exposed as a Ref so
    // that the lifecycle handler, the surface handler and togglePlayback can trigger a reload;
    // both copies must stay in step when arguments change.
    reloadPlaybackAction.element = {
        reloadPlayback(
            routePlaybackGuard, encryptedMode, startPlayback, encryptedResumeWatchdogJob, autoHideJob,
            encryptedSourceSeeds, sourceUris, prepared, currentSourceIndex, resumePositionMs, encryptedIsPlaying,
            backgroundResumeInFlight, backgroundResumePauseGuardUntilElapsedMs,
            shouldResumePlaybackAfterBackground, playbackEndedDialogShown, playbackEndedDialogJob,
            encryptedFirstFrameGeneration, encryptedProgressGeneration, inferredEncryptedSourceDurationsMs, route,
            sourceDurationsMs, playbackTimePlaceholder, screenState, renderTarget, surfaceReady, routeResumed,
            videoView, pendingInitialStart,
        )
    }

    // The controller gets no state of its own here. Every read and write goes through lambdas over
    // the saveable fullscreen and orientation holders and the activity's requestedOrientation, so
    // rebuilding it on each composition keeps that state.
    val orientationController = PlaybackFullscreenOrientationController(
        isFullscreen = { isFullscreen.value },
        setFullscreenUi = { fullscreen, showControls ->
            setFullscreenUi(isFullscreen, controlsVisible, screenState, autoHideJob, fullscreen, showControls)
        },
        isAutoFullscreenSuppressed = { fullscreenOrientationLocked.value },
        setAutoFullscreenSuppressed = { fullscreenOrientationLocked.value = it },
        fullscreenEntrySource = { fullscreenEntrySource.value },
        setFullscreenEntrySource = { fullscreenEntrySource.value = it },
        isPendingRestoreUserOrientation = { pendingOrientationRestore.value },
        setPendingRestoreUserOrientation = { pendingOrientationRestore.value = it },
        requestedOrientation = { activity.requestedOrientation },
        setRequestedOrientation = { activity.requestedOrientation = it },
    )
    // Routed through the Ref so that the lifecycle and surface handlers, which get this Ref,
    // always reach the controller from the latest composition.
    onOrientationChanged.element = { orientation -> orientationController.onOrientationChanged(orientation) }

    // Runs once per entry token, in order: sync the static route fields, reset playback state,
    // show controls, render a non-playing state, and clear error, loading and buffering with a
    // placeholder duration. The initial start is only requested at the end.
    LaunchedEffect(route.entryToken) {
        syncStaticScreenState(route, encryptedMode, prepared, screenState)
        resetPlaybackState(
            encryptedMode, encryptedSourceSeeds, sourceUris, encryptedResumeWatchdogJob, prepared,
            currentSourceIndex, resumePositionMs, encryptedIsPlaying, backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs, shouldResumePlaybackAfterBackground,
            playbackEndedDialogShown, playbackEndedDialogJob, encryptedFirstFrameGeneration,
            encryptedProgressGeneration, inferredEncryptedSourceDurationsMs, route, sourceDurationsMs,
            playbackTimePlaceholder, screenState,
        )
        // Controls are shown first, so the auto-hide effect only hides them after playback is
        // actually running.
        setControlsVisible(controlsVisible, screenState, true)
        renderPlayState(encryptedMode, prepared, screenState, false)
        updateScreenState(screenState) {
            it.copy(
                isError = false,
                isLoading = false,
                isBuffering = false,
                durationText = playbackTimePlaceholder,
            )
        }
        // The pending flag is also passed to the view, preview, surface and lifecycle callbacks. A
        // start that cannot happen yet from here can therefore be picked up when one of those
        // reports a view, surface or resume.
        pendingInitialStart.value = true
        maybeStartPendingPlayback(
            routePlaybackGuard, encryptedMode, startPlayback, pendingInitialStart, renderTarget, surfaceReady,
            routeResumed, videoView,
        )
    }
    // Each lifecycle event is forwarded with the full state set, including the reload action and
    // orientation Ref for use on resume or stop.
    LegacyViewLifecycleEffect(onEvent = { event ->
        handleLifecycleEvent(
            onOrientationChanged, configuration, encryptedMode, routeResumed,
            shouldResumePlaybackAfterBackground, prepared, playbackEndedDialogShown, routeStopped, playerViewKey,
            surfaceReady, displaySurfaceAttached, displayManagerView, renderTarget, routePlaybackGuard,
            startPlayback, pendingInitialStart, videoView, controller, reloadPlaybackAction, encryptedIsPlaying,
            backgroundResumeInFlight, backgroundResumePauseGuardUntilElapsedMs, screenState, controlsVisible,
            autoHideJob, scope, encryptedFirstFrameGeneration, encryptedProgressGeneration,
            encryptedResumeWatchdogJob, resumePositionMs, progressJob, sourceUris, isTracking, sourceDurationsMs,
            currentSourceIndex, isFullscreen, event,
        )
    })

    // Back goes through the orientation controller, so a fullscreen exit can be handled there
    // before onNavigateUp.
    BackHandler {
        handleBackPressed(activity, onNavigateUp, isFullscreen, orientationController)
    }

    // Read from the service locator on every composition and handed straight to the screen.
    val logger = ServiceLocator.logger
    // Arguments are positional: the order of the callback lambdas must match the screen's
    // parameter list, because several share the same shape.
    CloudVideoPlayerScreen(
        screenState.value,
        logger,
        isFullscreen.value,
        centerPlayFeedbackVisible.value,
        centerPauseFeedbackVisible.value,
        playerViewKey.intValue,
        { handleFullscreenBack(onNavigateUp, isFullscreen, orientationController) },
        {
            // Retry action from the screen; it repeats reloadPlaybackAction's call instead of
            // invoking the Ref.
            reloadPlayback(
                routePlaybackGuard, encryptedMode, startPlayback, encryptedResumeWatchdogJob, autoHideJob,
                encryptedSourceSeeds, sourceUris, prepared, currentSourceIndex, resumePositionMs,
                encryptedIsPlaying, backgroundResumeInFlight, backgroundResumePauseGuardUntilElapsedMs,
                shouldResumePlaybackAfterBackground, playbackEndedDialogShown, playbackEndedDialogJob,
                encryptedFirstFrameGeneration, encryptedProgressGeneration, inferredEncryptedSourceDurationsMs,
                route, sourceDurationsMs, playbackTimePlaceholder, screenState, renderTarget, surfaceReady,
                routeResumed, videoView, pendingInitialStart,
            )
        },
        { view ->
            configureVideoView(
                videoView, routePlaybackGuard, prepared, shouldResumePlaybackAfterBackground, screenState,
                resumePositionMs, controlsVisible, encryptedMode, scope, progressJob, sourceUris, isTracking,
                sourceDurationsMs, currentSourceIndex, autoHideJob, isFullscreen, playbackEndedDialogShown,
                encryptedIsPlaying, playbackEndedDialogJob, startPlayback, onNavigateUp, resources,
                encryptedSourceSeeds, encryptedResumeWatchdogJob, backgroundResumeInFlight,
                backgroundResumePauseGuardUntilElapsedMs, encryptedFirstFrameGeneration,
                encryptedProgressGeneration, inferredEncryptedSourceDurationsMs, route, playbackTimePlaceholder,
                pendingInitialStart, renderTarget, surfaceReady, routeResumed, view,
            )
        },
        { view -> releaseVideoView(videoView, progressJob, view) },
        { view ->
            configurePreviewView(
                displayManagerView, surfaceReady, displaySurfaceAttached, backgroundResumeInFlight,
                backgroundResumePauseGuardUntilElapsedMs, encryptedResumeWatchdogJob, encryptedIsPlaying,
                screenState, encryptedMode, prepared, scope, autoHideJob, isFullscreen, isTracking,
                playbackEndedDialogShown, videoView, controlsVisible, renderTarget, routeResumed,
                shouldResumePlaybackAfterBackground, routeStopped, routePlaybackGuard, startPlayback,
                pendingInitialStart, view,
            )
        },
        { view ->
            releasePreviewView(displayManagerView, surfaceReady, displaySurfaceAttached, renderTarget, view)
        },
        { active ->
            onPreviewSurfaceChanged(
                routePlaybackGuard, surfaceReady, displaySurfaceAttached, routeResumed, displayManagerView,
                encryptedMode, startPlayback, pendingInitialStart, renderTarget, videoView, routeStopped,
                shouldResumePlaybackAfterBackground, onOrientationChanged, configuration, controller,
                reloadPlaybackAction, prepared, playbackEndedDialogShown, encryptedIsPlaying,
                backgroundResumeInFlight, backgroundResumePauseGuardUntilElapsedMs, screenState, controlsVisible,
                autoHideJob, scope, encryptedFirstFrameGeneration, encryptedProgressGeneration,
                encryptedResumeWatchdogJob, resumePositionMs, progressJob, sourceUris, isTracking,
                sourceDurationsMs, currentSourceIndex, isFullscreen, active,
            )
        },
        { toggleControlsVisibility(prepared, isFullscreen, screenState, controlsVisible) },
        {
            // The tap-to-toggle and play-button handlers receive identical arguments, including
            // the center feedback holders and job, which are cleared after
            // PLAYBACK_CENTER_FEEDBACK_MS only if the helpers use it.
            togglePlayback(
                routePlaybackGuard, encryptedMode, controller, startPlayback, prepared, backgroundResumeInFlight,
                encryptedIsPlaying, backgroundResumePauseGuardUntilElapsedMs, encryptedResumeWatchdogJob,
                shouldResumePlaybackAfterBackground, autoHideJob, controlsVisible, screenState, scope,
                centerFeedbackJob, centerPauseFeedbackVisible, centerPlayFeedbackVisible, playbackEndedDialogShown,
                encryptedSourceSeeds, sourceUris, currentSourceIndex, resumePositionMs, playbackEndedDialogJob,
                encryptedFirstFrameGeneration, encryptedProgressGeneration, inferredEncryptedSourceDurationsMs,
                route, sourceDurationsMs, playbackTimePlaceholder, isFullscreen, isTracking, videoView,
                reloadPlaybackAction, progressJob,
            )
        },
        {
            onPlayClick(
                routePlaybackGuard, encryptedMode, controller, startPlayback, prepared, backgroundResumeInFlight,
                encryptedIsPlaying, backgroundResumePauseGuardUntilElapsedMs, encryptedResumeWatchdogJob,
                shouldResumePlaybackAfterBackground, autoHideJob, controlsVisible, screenState, scope,
                centerFeedbackJob, centerPauseFeedbackVisible, centerPlayFeedbackVisible, playbackEndedDialogShown,
                encryptedSourceSeeds, sourceUris, currentSourceIndex, resumePositionMs, playbackEndedDialogJob,
                encryptedFirstFrameGeneration, encryptedProgressGeneration, inferredEncryptedSourceDurationsMs,
                route, sourceDurationsMs, playbackTimePlaceholder, isFullscreen, isTracking, videoView,
                reloadPlaybackAction, progressJob,
            )
        },
        { onFullscreenToggle(isFullscreen, orientationController) },
        { positionMs ->
            onProgressDragged(
                encryptedMode, sourceUris, isTracking, autoHideJob, controlsVisible, screenState, videoView,
                sourceDurationsMs, currentSourceIndex, positionMs,
            )
        },
        { positionMs ->
            // The encrypted stream seeks by playing again from the chosen position.
            if (encryptedMode && prepared.value) {
                // The target is stored before the restart so the new start reads it. A positionMs
                // of 90_000L becomes 90000; values beyond Int range do not fit after toInt().
                resumePositionMs.intValue = positionMs.toInt()
                startPlayback.element?.invoke(true)
                // Skips the regular drag-finish handling, because the forced restart already
                // applies the position.
                return@CloudVideoPlayerScreen
            }
            // Reached for plain playback, or for encrypted playback that is not prepared yet.
            onProgressDragFinished(
                encryptedMode, prepared, routePlaybackGuard, sourceUris, videoView, resumePositionMs,
                sourceDurationsMs, currentSourceIndex, shouldResumePlaybackAfterBackground, screenState,
                controlsVisible, autoHideJob, isTracking, scope, isFullscreen, playbackEndedDialogShown,
                encryptedIsPlaying, positionMs,
            )
        },
        { orientation -> onOrientationChanged.element.invoke(orientation) },
    )

    // This restarts whenever any key changes, so each change re-decides whether controls should
    // auto-hide.
    LaunchedEffect(
        isFullscreen.value,
        controlsVisible.value,
        screenState.value.isPlaying,
        screenState.value.isError,
        screenState.value.isLoading,
        screenState.value.isBuffering,
    ) {
        // Auto-hide is scheduled only while fullscreen, with controls shown and playback running
        // with no error, loading or buffering. For example, buffering starting while controls are
        // visible takes the else branch and keeps them shown.
        if (isFullscreen.value &&
            controlsVisible.value &&
            screenState.value.isPlaying &&
            !screenState.value.isError &&
            !screenState.value.isLoading &&
            !screenState.value.isBuffering
        ) {
            scheduleAutoHideControls(
                scope, autoHideJob, isFullscreen, prepared, isTracking, playbackEndedDialogShown, encryptedMode,
                encryptedIsPlaying, videoView, controlsVisible, screenState,
            )
        } else {
            // The hide job lives in autoHideJob and the composition scope, not in this effect, so
            // restarting the effect does not cancel it; this explicit cancel is what stops it.
            cancelAutoHideControls(autoHideJob)
        }
    }
    // Keyed on the entry token, so cleanup runs when the token changes or the route leaves
    // composition. The teardown object is the last expression, so it is the effect's dispose
    // handler.
    DisposableEffect(route.entryToken) {
        // Teardown receives the controller, the orientation controller, the activity, both views
        // and every playback holder, so it can cancel jobs and reset state for this entry token.
        CloudVideoPlayerRouteEntryOnDispose(
            routePlaybackGuard, controller, orientationController, activity, route, routeResumed,
            encryptedResumeWatchdogJob, autoHideJob, centerFeedbackJob, centerPlayFeedbackVisible, progressJob,
            displayManagerView, displaySurfaceAttached, videoView, renderTarget, surfaceReady, routeStopped,
            encryptedMode, encryptedSourceSeeds, sourceUris, prepared, currentSourceIndex, resumePositionMs,
            encryptedIsPlaying, backgroundResumeInFlight, backgroundResumePauseGuardUntilElapsedMs,
            shouldResumePlaybackAfterBackground, playbackEndedDialogShown, playbackEndedDialogJob,
            encryptedFirstFrameGeneration, encryptedProgressGeneration, inferredEncryptedSourceDurationsMs,
            sourceDurationsMs, playbackTimePlaceholder, screenState, pendingInitialStart,
        )
    }
}
