/*
 * Drives playback on a cloud video player screen along two paths: an encrypted stream played
 * through CloudEncryptedPlaybackController into a preview host, and a plain VideoView path. All
 * player state lives in Compose state holders owned by the caller, and these functions read and
 * write them. Reload, background pause, foreground resume and play/pause toggle each return early
 * when the run guard reports inactive. Pausing for background sets resumeOnForeground, which the
 * foreground resume then reads and clears. The callbacks kept in Ref.ObjectRef holders
 * (startPlayback, reloadPlaybackAction, syncFullscreenForOrientation) must be assigned before
 * these functions run, or they throw UninitializedPropertyAccessException.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * Restarts playback from a reset state. It cancels the watchdog and auto-hide jobs and resets the
 * state. It then either calls startPlayback(true) at once or, if no output is attached yet, marks
 * the reload as pending and hands it to maybeStartPendingPlayback.
 */
internal fun reloadPlayback(
    guard: CloudVideoPlayerRouteRunGuard,
    encrypted: Boolean,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    watchdogJob: MutableState<Job?>,
    hideControlsJob: MutableState<Job?>,
    urls: List<String>,
    uris: List<Uri>,
    playIntent: MutableState<Boolean>,
    progressMs: MutableIntState,
    pendingSeek: MutableIntState,
    encryptedPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    pauseGuardUntil: MutableLongState,
    resumeOnForeground: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    loadJob: MutableState<Job?>,
    seekRetries: MutableIntState,
    progressTicks: MutableIntState,
    positions: List<Long>,
    route: CloudVideoPlayerRoute,
    positionsState: MutableState<List<Long>>,
    title: String,
    uiState: MutableState<CloudVideoPlayerUiState>,
    renderTarget: MutableState<YuvRenderTarget?>,
    previewReady: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    reloadPending: MutableState<Boolean>,
) {
    // When the guard is inactive, nothing is cancelled or reset.
    if (!guard.isActive()) return
    // The watchdog is given reloadPlaybackAction when it is scheduled, so it is cancelled before
    // the reset to keep an old timeout from acting on the new load.
    cancelEncryptedResumeWatchdog(watchdogJob)
    cancelAutoHideControls(hideControlsJob)
    resetPlaybackState(
        encrypted, urls, uris, watchdogJob, playIntent, progressMs, pendingSeek, encryptedPlaying,
        backgroundResumeInFlight, pauseGuardUntil, resumeOnForeground, playbackEnded, loadJob, seekRetries,
        progressTicks, positions, route, positionsState, title, uiState,
    )
    // Without a render target (encrypted) or a video view (legacy) the reload is deferred until one is attached.
    if (encrypted && (renderTarget.value == null || !previewReady.value || !surfaceReady.value) ||
        !encrypted && videoView.value == null
    ) {
        // The flag is set before maybeStartPendingPlayback runs, so that function sees the reload
        // as pending. For example, with encrypted true, a render target present and previewReady
        // true but surfaceReady false, playback does not start here.
        reloadPending.value = true
        maybeStartPendingPlayback(
            guard, encrypted, startPlayback, reloadPending, renderTarget, previewReady, surfaceReady, videoView,
        )
        return
    }
    (startPlayback.element
        ?: throw UninitializedPropertyAccessException("lateinit property startPlayback has not been initialized"))
        .invoke(true)
}

private fun readFullscreenRequested(fullscreenRequested: MutableState<Boolean>): Boolean =
    fullscreenRequested.value

/**
 * Forwards to setFullscreenUi unchanged, passing the requested and active flags through.
 */
private fun applyFullscreenUi(
    fullscreenRequested: MutableState<Boolean>,
    fullscreenActive: MutableState<Boolean>,
    fullscreenTransitionInProgress: MutableState<CloudVideoPlayerUiState>,
    fullscreenToggleLock: MutableState<Job?>,
    requested: Boolean,
    active: Boolean,
) {
    setFullscreenUi(fullscreenRequested, fullscreenActive, fullscreenTransitionInProgress, fullscreenToggleLock, requested, active)
}

private fun readFullscreenTransitionLocked(fullscreenTransitionInProgress: MutableState<Boolean>): Boolean =
    fullscreenTransitionInProgress.value

private fun writeFullscreenTransitionLocked(fullscreenTransitionInProgress: MutableState<Boolean>, value: Boolean) {
    fullscreenTransitionInProgress.value = value
}

private fun readFullscreenEntrySource(fullscreenSource: MutableState<FullscreenEntrySource>): FullscreenEntrySource =
    fullscreenSource.value

private fun writeFullscreenEntrySource(
    fullscreenSource: MutableState<FullscreenEntrySource>,
    source: FullscreenEntrySource,
) {
    fullscreenSource.value = source
}

private fun readOrientationLocked(orientationLockEnabled: MutableState<Boolean>): Boolean =
    orientationLockEnabled.value

private fun writeOrientationLocked(orientationLockEnabled: MutableState<Boolean>, value: Boolean) {
    orientationLockEnabled.value = value
}

/**
 * Returns one of the ActivityInfo SCREEN_ORIENTATION constants currently requested by the
 * activity.
 */
private fun readRequestedOrientation(activity: MainActivity): Int = activity.requestedOrientation

/**
 * Setting requestedOrientation asks the system to rotate the activity, which can bring a
 * configuration change.
 */
private fun writeRequestedOrientation(activity: MainActivity, orientation: Int) {
    activity.requestedOrientation = orientation
}

internal fun requestEnterFullscreen(controller: PlaybackFullscreenOrientationController) {
    controller.requestEnterFullscreen()
}

internal fun requestExitFullscreen(controller: PlaybackFullscreenOrientationController) {
    controller.requestExitFullscreen()
}

internal fun syncFullscreenForOrientation(controller: PlaybackFullscreenOrientationController, orientation: Int) {
    controller.syncFullscreenForOrientation(orientation)
}

/**
 * Called when the screen comes back to the foreground. It syncs fullscreen to the current
 * orientation and then resumes only if a background pause asked for it. The encrypted path first
 * needs the preview host ready. The VideoView path seeks to the saved position and starts, or it
 * reloads when there is no play intent and no error.
 */
internal fun resumePlaybackAfterBackground(
    guard: CloudVideoPlayerRouteRunGuard,
    syncFullscreenForOrientation: Ref.ObjectRef<(Int) -> Unit>,
    configuration: Configuration,
    encrypted: Boolean,
    controller: CloudEncryptedPlaybackController,
    reloadPlaybackAction: Ref.ObjectRef<() -> Unit>,
    resumeOnForeground: MutableState<Boolean>,
    previewReady: MutableState<Boolean>,
    previewHost: MutableState<DisplayManagerView?>,
    awaitingPreviewResume: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    playIntent: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    encryptedPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    pauseGuardUntil: MutableLongState,
    uiState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    hideControlsJob: MutableState<Job?>,
    scope: CoroutineScope,
    seekRetries: MutableIntState,
    progressTicks: MutableIntState,
    watchdogJob: MutableState<Job?>,
    videoView: MutableState<VideoView?>,
    pendingSeek: MutableIntState,
    progressJob: MutableState<Job?>,
    uris: List<Uri>,
    userSeeking: MutableState<Boolean>,
    positionsState: MutableState<List<Long>>,
    progressMs: MutableIntState,
    controlsPinned: MutableState<Boolean>,
) {
    if (!guard.isActive()) return
    (syncFullscreenForOrientation.element
        ?: throw UninitializedPropertyAccessException(
            "lateinit property syncFullscreenForOrientation has not been initialized",
        ))
        .invoke(configuration.orientation)
    // The orientation sync above runs even when nothing is waiting to resume.
    if (!resumeOnForeground.value) return
    if (encrypted) {
        // The preview host has to be attached again before the encrypted stream can resume.
        if (!previewReady.value || previewHost.value == null) {
            // resumeOnForeground stays true here, so a later call made once the preview host is
            // ready can still resume.
            awaitingPreviewResume.value = true
            return
        }
        // Both flags are cleared before resuming, so a repeated call returns at the
        // resumeOnForeground check.
        resumeOnForeground.value = false
        awaitingPreviewResume.value = false
        resumePreviewHost(previewHost, previewReady, surfaceReady, "background.resume")
        if (playIntent.value && !playbackEnded.value && !encryptedPlaying.value) {
            // While this flag is true, togglePlayback ignores taps. A pauseGuardUntil of 0 means
            // no pause guard window is active.
            backgroundResumeInFlight.value = true
            pauseGuardUntil.longValue = 0L
            // Buffering and controls are shown and auto-hide is cancelled, because the resume is
            // not yet confirmed. The watchdog below uses the reason tag background.resume.timeout.
            setBufferingVisible(uiState, true)
            setControlsVisible(controlsVisible, uiState, true)
            controller.resume()
            cancelAutoHideControls(hideControlsJob)
            scheduleEncryptedResumeWatchdog(
                encrypted, guard, scope, seekRetries, progressTicks, watchdogJob, reloadPlaybackAction,
                playbackEnded, uiState, "background.resume.timeout",
            )
            return
        }
        // With no play intent and no error shown, a full reload runs instead of a resume.
        if (!playIntent.value && !uiState.value.isError) {
            (reloadPlaybackAction.element
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property reloadPlaybackAction has not been initialized",
                ))
                .invoke()
        }
        return
    }
    // The VideoView path clears the flag before the null check, so with no view attached the
    // resume request is dropped.
    resumeOnForeground.value = false
    val view = videoView.value ?: return
    if (playIntent.value && !playbackEnded.value && !view.isPlaying) {
        // A pendingSeek of 0 skips the seek. For example, a pause saved 42000, so the view seeks
        // to 42000 ms and then starts.
        if (pendingSeek.intValue > 0) {
            view.seekTo(pendingSeek.intValue)
        }
        view.start()
        renderPlayState(encrypted, playIntent, uiState, true)
    } else if (!playIntent.value && !uiState.value.isError) {
        (reloadPlaybackAction.element
            ?: throw UninitializedPropertyAccessException(
                "lateinit property reloadPlaybackAction has not been initialized",
            ))
            .invoke()
        return
    }
    // This is reached after a start, and also when play intent is set but the view is already
    // playing or has ended, or when an error is shown. In each of these cases the ticker and
    // auto-hide are rescheduled.
    startProgressTicker(scope, progressJob, uris, playIntent, userSeeking, videoView, positionsState, progressMs, uiState)
    scheduleAutoHideControls(
        scope, hideControlsJob, controlsPinned, playIntent, userSeeking, playbackEnded, encrypted, encryptedPlaying,
        videoView, controlsVisible, uiState,
    )
}

/**
 * Called when the screen goes to the background. It sets resumeOnForeground wherever a later
 * resume is needed: while loading or buffering, or when active playback is paused here. The
 * encrypted path also pauses the preview host. The VideoView path saves the current position and
 * stops the progress ticker.
 */
internal fun pausePlaybackForBackground(
    guard: CloudVideoPlayerRouteRunGuard,
    encrypted: Boolean,
    controller: CloudEncryptedPlaybackController,
    resumeOnForeground: MutableState<Boolean>,
    awaitingPreviewResume: MutableState<Boolean>,
    watchdogJob: MutableState<Job?>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    playIntent: MutableState<Boolean>,
    encryptedPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    pauseGuardUntil: MutableLongState,
    previewHost: MutableState<DisplayManagerView?>,
    previewReady: MutableState<Boolean>,
    hideControlsJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    pendingSeek: MutableIntState,
    progressJob: MutableState<Job?>,
) {
    if (!guard.isActive()) return
    // Both resume flags are cleared first, so only the checks below can set resumeOnForeground
    // again.
    resumeOnForeground.value = false
    awaitingPreviewResume.value = false
    cancelEncryptedResumeWatchdog(watchdogJob)
    if (encrypted) {
        // A stream that is still loading or buffering is marked to resume even though it is not
        // yet playing.
        if (uiState.value.isBuffering || uiState.value.isLoading) {
            resumeOnForeground.value = true
        }
        // A background resume that has not been confirmed as playing is also paused, because
        // backgroundResumeInFlight counts as active here.
        if (playIntent.value && (encryptedPlaying.value || backgroundResumeInFlight.value)) {
            controller.pause()
            backgroundResumeInFlight.value = false
            pauseGuardUntil.longValue = 0L
            encryptedPlaying.value = false
            renderPlayState(encrypted, playIntent, uiState, false)
            resumeOnForeground.value = true
        } else {
            // The resume-in-flight flag and the pause guard are cleared even when nothing was
            // paused.
            backgroundResumeInFlight.value = false
            pauseGuardUntil.longValue = 0L
        }
        // The preview host is paused on both branches of the encrypted path.
        pausePreviewHost(previewHost, previewReady, "background.pause")
        cancelAutoHideControls(hideControlsJob)
        setControlsVisible(controlsVisible, uiState, true)
        return
    }
    // With no view attached, the controls and ticker are left as they are. The resume flags are
    // still cleared.
    val view = videoView.value ?: return
    if (uiState.value.isBuffering || uiState.value.isLoading) {
        resumeOnForeground.value = true
    }
    if (playIntent.value && view.isPlaying) {
        // The position is saved before the pause, so the foreground resume or a later tap can seek
        // back to it.
        pendingSeek.intValue = view.currentPosition
        view.pause()
        renderPlayState(encrypted, playIntent, uiState, false)
        resumeOnForeground.value = true
    }
    cancelAutoHideControls(hideControlsJob)
    setControlsVisible(controlsVisible, uiState, true)
    // Only the VideoView path reaches this line, because the encrypted path returned above.
    cancelProgressTicker(progressJob)
}

/**
 * Handles a play/pause tap, but only while playIntent is true. On the encrypted path it ignores
 * taps during a background resume and during the pause guard window. It pauses or resumes the
 * controller, or resets and restarts with startPlayback(false) once playback has ended. The
 * VideoView path does the same with the view and the progress ticker.
 */
internal fun togglePlayback(
    guard: CloudVideoPlayerRouteRunGuard,
    encrypted: Boolean,
    controller: CloudEncryptedPlaybackController,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    playIntent: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    encryptedPlaying: MutableState<Boolean>,
    pauseGuardUntil: MutableLongState,
    watchdogJob: MutableState<Job?>,
    resumeOnForeground: MutableState<Boolean>,
    hideControlsJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    scope: CoroutineScope,
    feedbackJob: MutableState<Job?>,
    feedbackVisible: MutableState<Boolean>,
    feedbackPlaying: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    urls: List<String>,
    uris: List<Uri>,
    progressMs: MutableIntState,
    pendingSeek: MutableIntState,
    loadJob: MutableState<Job?>,
    seekRetries: MutableIntState,
    progressTicks: MutableIntState,
    positions: List<Long>,
    route: CloudVideoPlayerRoute,
    positionsState: MutableState<List<Long>>,
    title: String,
    controlsPinned: MutableState<Boolean>,
    userSeeking: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    reloadPlaybackAction: Ref.ObjectRef<() -> Unit>,
    progressJob: MutableState<Job?>,
    showFeedback: Boolean = false,
) {
    if (!guard.isActive() || !playIntent.value) return
    if (encrypted) {
        // The tap is logged and dropped until the pending background resume is settled.
        if (backgroundResumeInFlight.value) {
            ServiceLocator.logger.d("CloudVideoPlayerRoute", "play.toggle.skip reason=background_resume_in_flight")
            return
        }
        if (encryptedPlaying.value) {
            // A pause right after a background resume is ignored until the guard time has passed.
            if (SystemClock.elapsedRealtime() < pauseGuardUntil.longValue) {
                ServiceLocator.logger.d(
                    "CloudVideoPlayerRoute",
                    "play.toggle.skip reason=background_resume_pause_guard until=" + pauseGuardUntil.longValue,
                )
                return
            }
            // The watchdog is cancelled before pausing, so its timeout cannot reload a stream that
            // was paused on purpose.
            cancelEncryptedResumeWatchdog(watchdogJob)
            controller.pause()
            backgroundResumeInFlight.value = false
            pauseGuardUntil.longValue = 0L
            encryptedPlaying.value = false
            // Clearing the flag keeps a pause made by the user from being undone by a later
            // foreground resume.
            resumeOnForeground.value = false
            cancelAutoHideControls(hideControlsJob)
            setControlsVisible(controlsVisible, uiState, true)
            renderPlayState(encrypted, playIntent, uiState, false)
            // Feedback is shown only when the caller passes showFeedback; the default is false.
            if (showFeedback) {
                showPlayPauseFeedback(scope, feedbackJob, feedbackVisible, feedbackPlaying, false)
            }
        } else {
            // After the end of playback, a tap restarts from a fresh reset instead of resuming the
            // controller.
            if (playbackEnded.value) {
                resetPlaybackState(
                    encrypted, urls, uris, watchdogJob, playIntent, progressMs, pendingSeek, encryptedPlaying,
                    backgroundResumeInFlight, pauseGuardUntil, resumeOnForeground, playbackEnded, loadJob,
                    seekRetries, progressTicks, positions, route, positionsState, title, uiState,
                )
                (startPlayback.element
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property startPlayback has not been initialized",
                    ))
                    .invoke(false)
                return
            }
            controller.resume()
            backgroundResumeInFlight.value = false
            pauseGuardUntil.longValue = 0L
            // encryptedPlaying is set true right after resume is called, without waiting for
            // confirmation. The watchdog below, tagged manual.resume.timeout, covers a resume that
            // does not take effect.
            encryptedPlaying.value = true
            resumeOnForeground.value = false
            setControlsVisible(controlsVisible, uiState, true)
            renderPlayState(encrypted, playIntent, uiState, true)
            scheduleAutoHideControls(
                scope, hideControlsJob, controlsPinned, playIntent, userSeeking, playbackEnded, encrypted,
                encryptedPlaying, videoView, controlsVisible, uiState,
            )
            scheduleEncryptedResumeWatchdog(
                encrypted, guard, scope, seekRetries, progressTicks, watchdogJob, reloadPlaybackAction,
                playbackEnded, uiState, "manual.resume.timeout",
            )
            if (showFeedback) {
                showPlayPauseFeedback(scope, feedbackJob, feedbackVisible, feedbackPlaying, true)
            }
        }
        return
    }
    // Without an attached VideoView, the tap does nothing.
    val view = videoView.value ?: return
    if (view.isPlaying) {
        // The current position is stored before the pause, so the background resume can seek back
        // to it.
        pendingSeek.intValue = view.currentPosition
        view.pause()
        resumeOnForeground.value = false
        cancelAutoHideControls(hideControlsJob)
        setControlsVisible(controlsVisible, uiState, true)
        renderPlayState(encrypted, playIntent, uiState, false)
        // The progress ticker stops while the view is paused and is started again on play below.
        cancelProgressTicker(progressJob)
        if (showFeedback) {
            showPlayPauseFeedback(scope, feedbackJob, feedbackVisible, feedbackPlaying, false)
        }
    } else {
        // An ended VideoView is reset and started again through startPlayback(false).
        if (playbackEnded.value) {
            resetPlaybackState(
                encrypted, urls, uris, watchdogJob, playIntent, progressMs, pendingSeek, encryptedPlaying,
                backgroundResumeInFlight, pauseGuardUntil, resumeOnForeground, playbackEnded, loadJob,
                seekRetries, progressTicks, positions, route, positionsState, title, uiState,
            )
            (startPlayback.element
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property startPlayback has not been initialized",
                ))
                .invoke(false)
            return
        }
        view.start()
        resumeOnForeground.value = false
        setControlsVisible(controlsVisible, uiState, true)
        renderPlayState(encrypted, playIntent, uiState, true)
        // The ticker and auto-hide are started only after start() and the play-state render.
        startProgressTicker(scope, progressJob, uris, playIntent, userSeeking, videoView, positionsState, progressMs, uiState)
        scheduleAutoHideControls(
            scope, hideControlsJob, controlsPinned, playIntent, userSeeking, playbackEnded, encrypted,
            encryptedPlaying, videoView, controlsVisible, uiState,
        )
        if (showFeedback) {
            showPlayPauseFeedback(scope, feedbackJob, feedbackVisible, feedbackPlaying, true)
        }
    }
}
