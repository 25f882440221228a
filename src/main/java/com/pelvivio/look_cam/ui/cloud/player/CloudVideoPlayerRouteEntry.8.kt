/*
 * These functions connect the cloud video player's Compose state to Android playback views and to
 * lifecycle and back-press events. Plain playback runs in a VideoView whose prepared, completion,
 * info and error listeners drive the UI state, while encrypted playback draws YUV frames into a
 * DisplayManagerView preview host through the frame listener. Each VideoView listener first checks
 * the run guard, so callbacks arriving after the route has stopped change nothing. Both configure
 * functions register their view in shared state and finish with maybeStartPendingPlayback, so
 * playback queued before the view existed can start. The release functions clear that state only
 * when the released view is still the registered one.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.content.res.Configuration
import android.content.res.Resources
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Does nothing until playback has started. In fullscreen with no error and no loading, a tap flips
 * the controls. In every other case the controls are forced visible, so a tap in inline mode or
 * while an error or loading state is shown never hides them.
 */
internal fun toggleControlsVisibility(
    playbackStarted: MutableState<Boolean>,
    fullscreen: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
) {
    if (!isPlaybackStarted(playbackStarted)) {
        return
    }
    if (isFullscreen(fullscreen) && !currentUiState(uiState).isError && !currentUiState(uiState).isLoading) {
        setControlsVisible(controlsVisible, uiState, !areControlsVisible(controlsVisible))
        return
    }
    setControlsVisible(controlsVisible, uiState, true)
}

/**
 * Only ON_RESUME and ON_PAUSE are acted on; every other lifecycle event falls through to Unit.
 * Each flag and job is passed in as shared Compose state, so whatever this function sets is what
 * the listeners below later read.
 */
internal fun handleLifecycleEvent(
    syncFullscreenForOrientation: Ref.ObjectRef<(Int) -> Unit>,
    configuration: Configuration,
    encrypted: Boolean,
    resumed: MutableState<Boolean>,
    backgrounded: MutableState<Boolean>,
    playbackStarted: MutableState<Boolean>,
    encryptedResumeActive: MutableState<Boolean>,
    encryptedResumeRequested: MutableState<Boolean>,
    sourceIndex: MutableIntState,
    previewResumed: MutableState<Boolean>,
    hostAttached: MutableState<Boolean>,
    previewViewState: MutableState<DisplayManagerView?>,
    frameListener: MutableState<YuvRenderTarget?>,
    guard: CloudVideoPlayerRouteRunGuard,
    pendingPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    pendingPlaybackState: MutableState<Boolean>,
    videoViewState: MutableState<VideoView?>,
    controller: CloudEncryptedPlaybackController,
    resumeRef: Ref.ObjectRef<() -> Unit>,
    seekState: MutableState<Boolean>,
    progressState: MutableState<Boolean>,
    positionState: MutableLongState,
    watchdogState: MutableState<CloudVideoPlayerUiState>,
    tickerState: MutableState<Boolean>,
    hideState: MutableState<Job?>,
    scope: CoroutineScope,
    indexState: MutableIntState,
    durationIndexState: MutableIntState,
    errorState: MutableState<Job?>,
    sourceState: MutableIntState,
    frameState: MutableState<Job?>,
    sourceUris: List<Uri>,
    endedState: MutableState<Boolean>,
    exitState: MutableState<List<Long>>,
    bufferState: MutableIntState,
    pageState: MutableState<Boolean>,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            setResumed(resumed, true)
            // The Ref must already hold the fullscreen-sync lambda when ON_RESUME arrives; if it
            // is still null, this throws instead of skipping the sync.
            val syncFullscreen = syncFullscreenForOrientation.element
                ?: throw UninitializedPropertyAccessException("lateinit property syncFullscreenForOrientation has not been initialized")
            syncFullscreen(configuration.orientation)
            // Encrypted playback renders into the preview host, which is rebuilt after a background pause.
            if (encrypted && isBackgrounded(backgrounded) && isPlaybackStarted(playbackStarted) && !isEncryptedBackgroundResumeActive(encryptedResumeActive)) {
                // The request flag is set before the host is rebuilt. This branch never calls
                // resumePlaybackAfterBackground itself, and configurePreviewView leaves the new
                // host paused while the flag is set.
                setEncryptedBackgroundResumeRequested(encryptedResumeRequested, true)
                recreatePreviewHost(encrypted, sourceIndex, previewResumed, hostAttached, previewViewState, frameListener, "background.resume")
            } else {
                // This branch runs for plain playback, and for encrypted playback that was not
                // both backgrounded and started, or whose background resume is already active.
                if (encrypted) {
                    resumePreviewHost(previewViewState, previewResumed, hostAttached, "lifecycle.onResume")
                    maybeStartPendingPlayback(guard, encrypted, pendingPlayback, pendingPlaybackState, frameListener, previewResumed, resumed, videoViewState)
                }
                // Plain playback always resumes here. Encrypted playback resumes only if it was
                // backgrounded or a background resume was requested earlier. For example,
                // encrypted, not backgrounded and with no request means only the preview host is
                // resumed and pending playback retried.
                if (!encrypted || isBackgrounded(backgrounded) || isEncryptedBackgroundResumeRequested(encryptedResumeRequested)) {
                    resumePlaybackAfterBackground(guard, syncFullscreenForOrientation, configuration, encrypted, controller, resumeRef, backgrounded, previewResumed, previewViewState, encryptedResumeRequested, hostAttached, playbackStarted, encryptedResumeActive, seekState, progressState, positionState, watchdogState, tickerState, hideState, scope, indexState, durationIndexState, errorState, videoViewState, sourceState, frameState, sourceUris, endedState, exitState, bufferState, pageState)
                }
            }
        }
        Lifecycle.Event.ON_PAUSE -> {
            setResumed(resumed, false)
            // The same pause path runs for both plain and encrypted playback; only the resumed
            // flag is cleared here beforehand.
            pausePlaybackForBackground(guard, encrypted, controller, backgrounded, encryptedResumeRequested, errorState, watchdogState, playbackStarted, seekState, progressState, positionState, previewViewState, hostAttached, hideState, tickerState, videoViewState, sourceState, frameState)
        }
        else -> Unit
    }
}

/**
 * An open dialog takes the back press first. After that, fullscreen is exited through the
 * orientation controller rather than leaving the route, and only in inline mode does onBack run.
 */
internal fun handleBackPressed(
    activity: MainActivity,
    onBack: () -> Unit,
    fullscreen: MutableState<Boolean>,
    controller: PlaybackFullscreenOrientationController
) {
    if (consumeDialogBackIfNeeded(activity)) {
        return
    }
    if (isFullscreen(fullscreen)) {
        requestExitFullscreen(controller)
    } else {
        onBack()
    }
}

/**
 * Same as handleBackPressed but without the dialog check.
 */
internal fun handleFullscreenBack(
    onBack: () -> Unit,
    fullscreen: MutableState<Boolean>,
    controller: PlaybackFullscreenOrientationController
) {
    if (isFullscreen(fullscreen)) {
        requestExitFullscreen(controller)
    } else {
        onBack()
    }
}

internal fun configureVideoView(
    videoViewState: MutableState<VideoView?>,
    guard: CloudVideoPlayerRouteRunGuard,
    playbackStarted: MutableState<Boolean>,
    backgrounded: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    seekState: MutableIntState,
    controlsVisible: MutableState<Boolean>,
    encrypted: Boolean,
    scope: CoroutineScope,
    progressJob: MutableState<Job?>,
    sourceUris: List<Uri>,
    userSeeking: MutableState<Boolean>,
    sourceDurationsState: MutableState<List<Long>>,
    sourceIndex: MutableIntState,
    autoHideJob: MutableState<Job?>,
    controlsInteracting: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    endedDialogState: MutableState<Job?>,
    pendingPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    onBack: () -> Unit,
    resources: Resources,
    playlistUris: List<String>,
    watchdogJob: MutableState<Job?>,
    exitState: MutableState<Boolean>,
    durationMsState: MutableLongState,
    indexState: MutableIntState,
    durationIndexState: MutableIntState,
    fallbackSourceUris: List<Long>,
    route: CloudVideoPlayerRoute,
    routeKey: String,
    pendingPlaybackState: MutableState<Boolean>,
    frameListener: MutableState<YuvRenderTarget?>,
    previewResumed: MutableState<Boolean>,
    resumed: MutableState<Boolean>,
    view: VideoView,
) {
    setVideoView(videoViewState, view)
    // Keeps the display awake while this view is on screen.
    view.keepScreenOn = true

    view.setOnPreparedListener { player ->
        if (!guard.isActive()) {
            return@setOnPreparedListener
        }
        setPlaybackStarted(playbackStarted, true)
        setBackgrounded(backgrounded, false)
        setBufferingVisible(uiState, false)
        // A stored position above zero resumes mid-source; zero starts the source from its
        // beginning.
        if (seekPositionMs(seekState) > 0) {
            view.seekTo(seekPositionMs(seekState))
        }
        // With looping off, the end of each source reaches the completion listener, which either
        // hands over to the next source or ends playback.
        player.isLooping = false
        view.start()
        setControlsVisible(controlsVisible, uiState, true)
        renderPlayState(encrypted, playbackStarted, uiState, true)
        startProgressTicker(scope, progressJob, sourceUris, playbackStarted, userSeeking, videoViewState, sourceDurationsState, sourceIndex, uiState)
        scheduleAutoHideControls(scope, autoHideJob, controlsInteracting, playbackStarted, userSeeking, overlayVisible, encrypted, playbackEnded, videoViewState, controlsVisible, uiState)
        setPageContent(uiState)
    }

    view.setOnCompletionListener { player ->
        // Only the last source ends playback; earlier ones hand over to the next source.
        if (!guard.isActive() || playNextSource(guard, sourceUris, videoViewState, sourceIndex, sourceDurationsState, seekState, playbackStarted, backgrounded, uiState, controlsVisible, encrypted, autoHideJob)) {
            return@setOnCompletionListener
        }
        setPlaybackStarted(playbackStarted, true)
        setSeekPositionMs(seekState, 0)
        setBackgrounded(backgrounded, false)
        // VideoView.duration can be negative when unknown, so it is clamped to zero, and only a
        // positive duration is written back. For example, with index 2 and three stored durations,
        // entry 2 is replaced with the measured length; with index 3, the list stays unchanged.
        val finalCompletionDurationMs = view.duration.toLong().coerceAtLeast(0L)
        if (finalCompletionDurationMs > 0L
            && currentSourceIndex(sourceIndex) in sourceDurationsMs(sourceDurationsState).indices
        ) {
            // A new list is built and assigned rather than changed in place, so the state holder
            // receives a new value.
            val nextDurations = sourceDurationsMs(sourceDurationsState).toMutableList()
            nextDurations[currentSourceIndex(sourceIndex)] = finalCompletionDurationMs
            setSourceDurationsMs(sourceDurationsState, nextDurations)
        }
        // The total spans all sources, using the measured duration for the current one in place of
        // its stored value.
        val finalCompletionTotalDurationMs = buildCloudVideoPlayerTotalDurationMs(
            sourceUris = sourceUris,
            sourceDurationsMs = sourceDurationsMs(sourceDurationsState),
            currentSourceIndex = currentSourceIndex(sourceIndex),
            currentDurationMs = finalCompletionDurationMs
        )
        updateScreenState(uiState) {
            // Position and duration are both set to the total so the progress bar shows the end.
            // Both are capped at Int.MAX_VALUE, so a total of 3,000,000,000 ms is shown as
            // 2,147,483,647.
            it.copy(
                positionMs = finalCompletionTotalDurationMs.coerceAtMost(Int.MAX_VALUE.toLong()),
                durationMs = finalCompletionTotalDurationMs.coerceAtMost(Int.MAX_VALUE.toLong()),
                durationText = buildCloudVideoPlayerDurationText(finalCompletionTotalDurationMs, finalCompletionTotalDurationMs)
            )
        }
        renderPlayState(encrypted, playbackStarted, uiState, false)
        setBufferingVisible(uiState, false)
        // The ticker is stopped so it cannot overwrite the final position, and auto-hide is
        // cancelled so the controls stay up behind the ended dialog.
        cancelProgressTicker(progressJob)
        cancelAutoHideControls(autoHideJob)
        setControlsVisible(controlsVisible, uiState, true)
        showPlaybackEndedDialog(guard, scope, overlayVisible, endedDialogState, pendingPlayback, onBack, resources, encrypted, playlistUris, sourceUris, watchdogJob, playbackStarted, sourceIndex, seekState, playbackEnded, exitState, durationMsState, backgrounded, indexState, durationIndexState, fallbackSourceUris, route, sourceDurationsState, routeKey, uiState)
    }

    // Returns false in every case, including when the guard is inactive.
    view.setOnInfoListener { player, what, extra ->
        if (!guard.isActive()) {
            return@setOnInfoListener false
        }
        when (what) {
            // While buffering, auto-hide is cancelled and the controls are pinned visible.
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                setBufferingVisible(uiState, true)
                cancelAutoHideControls(autoHideJob)
                setControlsVisible(controlsVisible, uiState, true)
            }
            // Buffering has ended, so the auto-hide timer is started again.
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                setBufferingVisible(uiState, false)
                scheduleAutoHideControls(scope, autoHideJob, controlsInteracting, playbackStarted, userSeeking, overlayVisible, encrypted, playbackEnded, videoViewState, controlsVisible, uiState)
            }
        }
        false
    }

    // Returning true in every case tells MediaPlayer the error was handled, so the completion
    // listener is not invoked for errors.
    view.setOnErrorListener { player, what, extra ->
        if (!guard.isActive()) {
            return@setOnErrorListener true
        }
        setBufferingVisible(uiState, false)
        cancelProgressTicker(progressJob)
        cancelEncryptedResumeWatchdog(watchdogJob)
        cancelAutoHideControls(autoHideJob)
        setBackgrounded(backgrounded, false)
        // isError and isLoading are both set, so toggleControlsVisibility keeps the controls
        // forced visible until this state changes.
        updateScreenState(uiState) {
            it.copy(
                isError = true,
                isPlaying = false,
                isLoading = true
            )
        }
        true
    }
    // Runs last, after all listeners are attached, so a queued start finds a fully configured
    // view.
    maybeStartPendingPlayback(guard, encrypted, pendingPlayback, pendingPlaybackState, frameListener, previewResumed, resumed, videoViewState)
}

internal fun releaseVideoView(
    videoViewState: MutableState<VideoView?>,
    progressJob: MutableState<Job?>,
    view: VideoView
) {
    // The identity check makes a late release of an older view do nothing once a newer view has
    // been registered. The progress ticker is cancelled before playback stops.
    if (videoView(videoViewState) !== view) {
        return
    }
    cancelProgressTicker(progressJob)
    view.stopPlayback()
    setVideoView(videoViewState, null)
}

internal fun configurePreviewView(
    previewViewState: MutableState<DisplayManagerView?>,
    previewResumed: MutableState<Boolean>,
    hostAttached: MutableState<Boolean>,
    encryptedResumeActive: MutableState<Boolean>,
    lastFrameAtMs: MutableLongState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    playbackStarted: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    encrypted: Boolean,
    controlsVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    progressJob: MutableState<Job?>,
    autoHideJob: MutableState<Boolean>,
    userSeeking: MutableState<Boolean>,
    sourceDurationsState: MutableState<Boolean>,
    videoViewState: MutableState<VideoView?>,
    controlsInteracting: MutableState<Boolean>,
    frameListener: MutableState<YuvRenderTarget?>,
    resumed: MutableState<Boolean>,
    backgrounded: MutableState<Boolean>,
    encryptedResumeRequested: MutableState<Boolean>,
    guard: CloudVideoPlayerRouteRunGuard,
    pendingPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    pendingPlaybackState: MutableState<Boolean>,
    view: DisplayManagerView,
) {
    // A new host starts unresumed and detached whatever the previous host's flags were;
    // resumePreviewHost below or a later resume sets them again.
    setPreviewView(previewViewState, view)
    setPreviewResumed(previewResumed, false)
    setHostAttached(hostAttached, false)
    view.keepScreenOn = true
    view.setDisplayNum(1)
    view.setLayout(1)
    view.setExclusive(true)
    view.setVideoGestureEnabled(true)
    view.setTouchHandlingEnabled(true)
    view.isFocusable = false
    view.isFocusableInTouchMode = false

    // The preview view is read on every frame, so frames follow a replaced host and are dropped
    // while none is registered. Each frame marks the encrypted resume as active before it is drawn
    // and a render is requested.
    setFrameListener(frameListener) { yuv, width, height ->
        val currentView = previewView(previewViewState) ?: return@setFrameListener
        markEncryptedBackgroundResumeActive(encryptedResumeActive, lastFrameAtMs, encryptedResumeWatchdogJob, playbackStarted, uiState, encrypted, controlsVisible, scope, progressJob, autoHideJob, userSeeking, sourceDurationsState, videoViewState, controlsInteracting, "frame")
        currentView.currentDisplay().displayVideo(yuv, width, height, 0)
        currentView.requestFrameRender()
    }

    // The host is resumed here only if the lifecycle is resumed, the screen is not backgrounded
    // and no background resume is pending; otherwise it stays paused.
    if (isResumed(resumed) && !isBackgrounded(backgrounded) && !isEncryptedBackgroundResumeRequested(encryptedResumeRequested)) {
        resumePreviewHost(previewViewState, previewResumed, hostAttached, "preview.createdWhileResumed")
    }
    maybeStartPendingPlayback(guard, encrypted, pendingPlayback, pendingPlaybackState, frameListener, previewResumed, resumed, videoViewState)
}

internal fun releasePreviewView(
    previewViewState: MutableState<DisplayManagerView?>,
    previewResumed: MutableState<Boolean>,
    hostAttached: MutableState<Boolean>,
    frameListener: MutableState<YuvRenderTarget?>,
    view: DisplayManagerView,
) {
    // As in releaseVideoView, only the currently registered host is cleared. Both flags, the view
    // and the frame listener are reset together, so later frames are not delivered to this host.
    if (previewView(previewViewState) !== view) {
        return
    }
    setPreviewResumed(previewResumed, false)
    setHostAttached(hostAttached, false)
    setPreviewView(previewViewState, null)
    setFrameListener(frameListener, null)
}
