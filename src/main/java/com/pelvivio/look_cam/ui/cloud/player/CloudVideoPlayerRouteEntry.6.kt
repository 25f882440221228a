/*
 * Starts cloud video playback once its sources are known, choosing between an encrypted controller
 * that renders into a YUV target and a plain VideoView played from a stored source index. All
 * screen and playback state lives in Compose state holders owned by the caller, so these functions
 * only read and write them and never hold state of their own. The encrypted path resets the
 * per-run flags, starts the controller, and routes each controller callback back into those
 * holders. Every callback first checks the run generation it captured, so updates from a
 * superseded run are dropped. A separate gate holds a pending start until the render target or
 * VideoView is ready, then runs the shared startPlayback function.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackConfig
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackCallback
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackFailureReason
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ui.cloud.playback.toUiText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Starts encrypted cloud playback of the route's sources on the current render target
 * and wires the controller callbacks to the screen state.
 */
private fun startEncryptedPlayback(
    guard: CloudVideoPlayerRouteRunGuard,
    route: CloudVideoPlayerRoute,
    sourceSeeds: List<String>,
    controller: CloudEncryptedPlaybackController,
    renderTarget: MutableState<YuvRenderTarget?>,
    sourceDurationsMs: MutableState<List<Long>>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    prepared: MutableState<Boolean>,
    encryptedIsPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    controlsVisible: MutableState<Boolean>,
    encryptedMode: Boolean,
    autoHideJob: MutableState<Job?>,
    inferredEncryptedSourceDurationsMs: List<Long>,
    scope: kotlinx.coroutines.CoroutineScope,
    isFullscreen: MutableState<Boolean>,
    isTracking: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    context: Context,
    playbackEndedDialogJob: MutableState<Job?>,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    onNavigateUp: () -> Unit,
    resources: Resources,
    encryptedSourceSeeds: List<String>,
    sourceUris: List<Uri>,
    currentSourceIndex: MutableIntState,
    resumePositionMs: MutableIntState,
    playbackTimePlaceholder: String,
    pageLoading: Boolean
) {
    // Stops early if the route is no longer active. A missing render target also returns at once
    // and leaves the screen state unchanged, so the caller must retry once a target exists.
    if (!guard.isActive()) return
    val target = renderTarget.value ?: return
    // Builds the controller's source list from the route's local path, the given source seeds and
    // any durations already cached from earlier runs.
    val sources = buildCloudEncryptedPlaybackSources(
        localPath = route.localPath,
        sourceUrls = sourceSeeds,
        sourceDurationsMs = sourceDurationsMs.value
    )
    // When no source could be built, only the error state is shown. The guard is checked again
    // before the update, and the controller is neither stopped nor started.
    if (sources.isEmpty()) {
        if (guard.isActive()) {
            updateScreenState(screenState) { current ->
                current.copy(
                    isError = true,
                    isPlaying = false,
                    controlsVisible = true,
                )
            }
        }
        return
    }
    // Opens a new run and keeps its generation. Each callback below passes this value to
    // isCurrentRun, so events from a run started earlier, which hold an older generation, do
    // nothing.
    val runGeneration = guard.beginRun()
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    // Stops any session that is still running before the shared flags are reset, so the old
    // session and the new run never use the flags at the same time.
    controller.stop()
    // These resets clear what the previous run left behind: the prepared and playing flags, the
    // background-resume bookkeeping, including the pause-guard deadline set to 0, and both event
    // counters.
    prepared.value = false
    encryptedIsPlaying.value = false
    backgroundResumeInFlight.value = false
    backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
    shouldResumePlaybackAfterBackground.value = false
    encryptedFirstFrameGeneration.intValue = 0
    encryptedProgressGeneration.intValue = 0
    // While connecting, buffering is shown, controls stay visible with the play state set to not
    // playing, and auto-hide is cancelled so the controls cannot hide before the first frame
    // arrives.
    setBufferingVisible(screenState, true)
    setControlsVisible(controlsVisible, screenState, true)
    renderPlayState(encryptedMode, prepared, screenState, false)
    cancelAutoHideControls(autoHideJob)
    setPageLoading(screenState, pageLoading)
    // Shows the start position (0 unless seeking) against a total built from inferred and cached
    // durations, so the time bar has a length before the first frame arrives.
    updateEncryptedProgress(
        inferredEncryptedSourceDurationsMs,
        sourceDurationsMs,
        screenState,
        positionMs = resumePositionMs.intValue.toLong(),
        durationMs = buildEncryptedTotalDurationMs(
            inferredDurationsMs = inferredEncryptedSourceDurationsMs,
            cachedDurationsMs = sourceDurationsMs,
        ),
    )
    // The controller starts at resumePositionMs, so a resume or a seek picks up at the stored
    // offset, and a fresh start uses whatever value that state holds.
    controller.start(
        config = CloudEncryptedPlaybackConfig(
            virtualDeviceId = route.deviceId,
            sources = sources,
            startPositionMs = resumePositionMs.intValue.toLong(),
        ),
        renderTarget = target,
        callback = object : CloudPlaybackCallback {
            override fun onConnecting() {
                // Every callback starts with this stale-run check. Without it, a late event from a
                // stopped session could overwrite the state of the current one.
                if (!guard.isCurrentRun(runGeneration)) return
                setBufferingVisible(screenState, true)
            }

            // The first frame marks the run as prepared and playing, hides buffering and starts
            // the auto-hide timer for the controls. It also ends the resume watchdog, because a
            // frame shows the stream is live.
            override fun onFirstFrame() {
                if (!guard.isCurrentRun(runGeneration)) return
                cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
                prepared.value = true
                encryptedIsPlaying.value = true
                backgroundResumeInFlight.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                // Counts first frames per run. The counter starts at 0 for each run, so observers
                // can tell that a new frame has arrived, even when the flags above already held
                // the same values.
                encryptedFirstFrameGeneration.intValue = encryptedFirstFrameGeneration.intValue + 1
                setBufferingVisible(screenState, false)
                setControlsVisible(controlsVisible, screenState, true)
                renderPlayState(encryptedMode, prepared, screenState, true)
                scheduleAutoHideControls(
                    scope = scope,
                    autoHideJob = autoHideJob,
                    isFullscreen = isFullscreen,
                    prepared = prepared,
                    isTracking = isTracking,
                    playbackEndedDialogShown = playbackEndedDialogShown,
                    encryptedMode = encryptedMode,
                    encryptedIsPlaying = encryptedIsPlaying,
                    videoView = videoView,
                    controlsVisible = controlsVisible,
                    screenState = screenState,
                )
                // Switches the page to its content view only after a frame has arrived, so the
                // page state stays as pageLoading set it until then.
                setPageContent(screenState)
            }

            // A failure clears the playing and resume state, cancels the watchdog and auto-hide,
            // and leaves the controls on screen with the error flag set.
            override fun onError(reason: CloudPlaybackFailureReason) {
                if (!guard.isCurrentRun(runGeneration)) return
                cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
                prepared.value = false
                encryptedIsPlaying.value = false
                backgroundResumeInFlight.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                setBufferingVisible(screenState, false)
                cancelAutoHideControls(autoHideJob)
                updateScreenState(screenState) { current ->
                    current.copy(
                        isError = true,
                        isPlaying = false,
                        controlsVisible = true,
                    )
                }
                // The toast text comes from the failure reason, so each reason can show its own
                // message, resolved with the given context.
                ServiceLocator.toaster.show(
                    reason.toUiText()
                        .asString(context),
                )
            }

            // A progress event bumps the progress counter and marks a background resume as active,
            // tagged "progress", before the time bar updates. Progress alone therefore counts as
            // proof that playback is running.
            override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
                if (!guard.isCurrentRun(runGeneration)) return
                encryptedProgressGeneration.intValue = encryptedProgressGeneration.intValue + 1
                markEncryptedBackgroundResumeActive(
                    backgroundResumeInFlight,
                    backgroundResumePauseGuardUntilElapsedMs,
                    encryptedResumeWatchdogJob,
                    encryptedIsPlaying,
                    screenState,
                    encryptedMode,
                    prepared,
                    scope,
                    autoHideJob,
                    isFullscreen,
                    isTracking,
                    playbackEndedDialogShown,
                    videoView,
                    controlsVisible,
                    "progress",
                )
                // Passes the position and duration reported by the controller. Totals from the
                // inferred and cached durations are built inside updateEncryptedProgress.
                updateEncryptedProgress(
                    inferredEncryptedSourceDurationsMs,
                    sourceDurationsMs,
                    screenState,
                    positionMs,
                    durationMs,
                )
            }

            // At the end, prepared stays true while playing becomes false. The play button then
            // shows a paused, ready state instead of a reset player.
            override fun onPlaybackEnded() {
                if (!guard.isCurrentRun(runGeneration)) return
                cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
                prepared.value = true
                encryptedIsPlaying.value = false
                backgroundResumeInFlight.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                setBufferingVisible(screenState, false)
                // The ended flag lets updateEncryptedProgress pick the final position itself,
                // since no position is passed here.
                updateEncryptedProgress(
                    inferredEncryptedSourceDurationsMs,
                    sourceDurationsMs,
                    screenState,
                    ended = true,
                )
                renderPlayState(encryptedMode, prepared, screenState, false)
                cancelAutoHideControls(autoHideJob)
                setControlsVisible(controlsVisible, screenState, true)
                // The ended dialog receives the startPlayback reference and the source lists, so a
                // choice made in the dialog can restart playback or navigate up.
                showPlaybackEndedDialog(
                    guard,
                    scope,
                    playbackEndedDialogShown,
                    playbackEndedDialogJob,
                    startPlayback,
                    onNavigateUp,
                    resources,
                    encryptedMode,
                    encryptedSourceSeeds,
                    sourceUris,
                    encryptedResumeWatchdogJob,
                    prepared,
                    currentSourceIndex,
                    resumePositionMs,
                    encryptedIsPlaying,
                    backgroundResumeInFlight,
                    backgroundResumePauseGuardUntilElapsedMs,
                    shouldResumePlaybackAfterBackground,
                    encryptedFirstFrameGeneration,
                    encryptedProgressGeneration,
                    inferredEncryptedSourceDurationsMs,
                    route,
                    sourceDurationsMs,
                    playbackTimePlaceholder,
                    screenState,
                )
            }
        },
    )
}

/**
 * Starts encrypted playback in encrypted mode, otherwise plays the plain sources
 * from the current source index.
 */
internal fun onSourcesResolved(
    encryptedMode: Boolean,
    plainSourceUris: List<Uri>,
    guard: CloudVideoPlayerRouteRunGuard,
    route: CloudVideoPlayerRoute,
    sourceSeeds: List<String>,
    controller: CloudEncryptedPlaybackController,
    renderTarget: MutableState<YuvRenderTarget?>,
    sourceDurationsMs: MutableState<List<Long>>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    prepared: MutableState<Boolean>,
    encryptedIsPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    controlsVisible: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    inferredEncryptedSourceDurationsMs: List<Long>,
    scope: kotlinx.coroutines.CoroutineScope,
    isFullscreen: MutableState<Boolean>,
    isTracking: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    context: Context,
    playbackEndedDialogJob: MutableState<Job?>,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    onNavigateUp: () -> Unit,
    resources: Resources,
    encryptedSourceSeeds: List<String>,
    currentSourceIndex: MutableIntState,
    resumePositionMs: MutableIntState,
    playbackTimePlaceholder: String,
    pageLoading: Boolean,
) {
    // Encrypted mode ignores plainSourceUris for starting. They are passed on only as sourceUris,
    // which the ended dialog uses.
    if (encryptedMode) {
        startEncryptedPlayback(
            guard = guard,
            route = route,
            sourceSeeds = sourceSeeds,
            controller = controller,
            renderTarget = renderTarget,
            sourceDurationsMs = sourceDurationsMs,
            screenState = screenState,
            encryptedResumeWatchdogJob = encryptedResumeWatchdogJob,
            prepared = prepared,
            encryptedIsPlaying = encryptedIsPlaying,
            backgroundResumeInFlight = backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
            shouldResumePlaybackAfterBackground = shouldResumePlaybackAfterBackground,
            encryptedFirstFrameGeneration = encryptedFirstFrameGeneration,
            encryptedProgressGeneration = encryptedProgressGeneration,
            controlsVisible = controlsVisible,
            encryptedMode = encryptedMode,
            autoHideJob = autoHideJob,
            inferredEncryptedSourceDurationsMs = inferredEncryptedSourceDurationsMs,
            scope = scope,
            isFullscreen = isFullscreen,
            isTracking = isTracking,
            playbackEndedDialogShown = playbackEndedDialogShown,
            videoView = videoView,
            context = context,
            playbackEndedDialogJob = playbackEndedDialogJob,
            startPlayback = startPlayback,
            onNavigateUp = onNavigateUp,
            resources = resources,
            encryptedSourceSeeds = encryptedSourceSeeds,
            sourceUris = plainSourceUris,
            currentSourceIndex = currentSourceIndex,
            resumePositionMs = resumePositionMs,
            playbackTimePlaceholder = playbackTimePlaceholder,
            pageLoading = pageLoading,
        )
    } else if (plainSourceUris.isEmpty()) {
        // In plain mode, an empty URI list only shows the error state. Nothing is started and no
        // guard is checked on this branch.
        updateScreenState(screenState) { current ->
            current.copy(
                isError = true,
                isPlaying = false,
                controlsVisible = true,
            )
        }
    } else {
        // Plain playback restarts at the source index already stored, so a start after a change of
        // source goes on from that source and not from the first one.
        startSourceAt(
            routeRunGuard = guard,
            sourceUris = plainSourceUris,
            videoView = videoView,
            prepared = prepared,
            currentSourceIndex = currentSourceIndex,
            encryptedIsPlaying = encryptedIsPlaying,
            screenState = screenState,
            controlsVisible = controlsVisible,
            encryptedMode = encryptedMode,
            autoHideJob = autoHideJob,
            index = currentSourceIndex.intValue,
            pageLoading = pageLoading,
        )
    }
}

/**
 * 当播放前置条件齐备时自动启动待播任务。
 */
internal fun maybeStartPendingPlayback(
    guard: CloudVideoPlayerRouteRunGuard,
    encryptedMode: Boolean,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    pendingPlayback: MutableState<Boolean>,
    renderTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    encryptedReady: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
) {
    // Each check that fails returns and leaves pendingPlayback set, so a later call can still
    // start playback once the missing precondition is met.
    if (!guard.isActive()) return
    if (!pendingPlayback.value) return
    if (encryptedMode) {
        // Encrypted mode needs all three: a render target, an encrypted-ready flag and a ready
        // surface. Plain mode needs only a VideoView.
        if (renderTarget.value == null || !encryptedReady.value || !surfaceReady.value) return
    } else if (videoView.value == null) {
        return
    }
    // The flag is cleared before the start function runs. A call that comes back into this
    // function during the start then finds nothing pending and does not start a second time.
    pendingPlayback.value = false
    // startPlayback is a shared reference that is set elsewhere. If it is still null here, this
    // throws the same exception as reading an unset lateinit property.
    val function = startPlayback.element
        ?: throw UninitializedPropertyAccessException("lateinit property startPlayback has not been initialized")
    // Always passes true on this automatic start.
    function.invoke(true)
}
