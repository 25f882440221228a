/*
 * Keeps a cloud video player's playback UI in step with playback, using Compose state holders
 * passed in by the caller and read or written through small getter and setter helpers. A repeating
 * ticker caches each source's length and publishes an overall position and total. Other helpers
 * run short timers for play/pause feedback and fullscreen auto-hide, switch fullscreen, and pause,
 * resume or recreate the encrypted-mode preview surface. Each timer's Job lives in its own
 * MutableState, so starting a timer cancels the one stored before it.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Every 300 ms, stores the current source's duration and publishes the overall position and total.
internal fun startProgressTicker(
    scope: CoroutineScope,
    progressTickerJob: MutableState<Job?>,
    sourceUris: List<Uri>,
    preparedState: MutableState<Boolean>,
    trackingState: MutableState<Boolean>,
    videoViewState: MutableState<VideoView?>,
    durationsState: MutableState<List<Long>>,
    indexState: MutableIntState,
    screenState: MutableState<CloudVideoPlayerUiState>,
) {
    // Cancels any earlier ticker first, so only one loop writes progress at a time.
    cancelProgressTicker(progressTickerJob)
    val job = scope.launch {
        // Runs until the job is cancelled; the delay is where cancellation takes effect.
        while (true) {
            delay(300)
            // Nothing is published while the player is unprepared or tracking is set; the loop
            // keeps ticking and starts publishing again once both conditions allow it.
            if (isPrepared(preparedState) && !isTracking(trackingState)) {
                getVideoView(videoViewState)?.let { view ->
                    val duration = view.duration.coerceAtLeast(0).toLong()
                    // A negative duration becomes 0 and is not cached; only a known, positive
                    // length overwrites the stored entry.
                    if (duration > 0L) {
                        val sourceCount = getSourceDurationsMs(durationsState).size
                        val currentIndex = getCurrentSourceIndex(indexState)
                        // The index check keeps the write inside the list, so an index of -1 or a
                        // list shorter than the sources skips the cache update.
                        if (currentIndex in 0 until sourceCount) {
                            // A new list is built and set rather than changed in place, so the
                            // state holder receives a new value.
                            val next = getSourceDurationsMs(durationsState).toMutableList()
                            next[getCurrentSourceIndex(indexState)] = duration
                            setSourceDurationsMs(durationsState, next)
                        }
                    }
                    val durations = getSourceDurationsMs(durationsState)
                    val totalMs = buildCloudVideoPlayerTotalDurationMs(sourceUris, durations, getCurrentSourceIndex(indexState), duration)
                    val positionMs = view.currentPosition.coerceAtLeast(0).toLong()
                    // The offset for the current index plus the in-source position, clamped so it
                    // never passes totalMs.
                    val globalPosition = (cloudVideoPlayerDurationBefore(durations, getCurrentSourceIndex(indexState)) + positionMs).coerceAtMost(totalMs)
                    updateScreenState(screenState) {
                        it.copy(
                            positionMs = globalPosition.coerceAtMost(Int.MAX_VALUE.toLong()),
                            durationMs = totalMs.coerceAtMost(Int.MAX_VALUE.toLong()),
                            durationText = buildCloudVideoPlayerDurationText(globalPosition, totalMs),
                        )
                    }
                }
            }
        }
    }
    // The job is stored only after launch; the loop's first delay keeps it from running before
    // this store.
    setProgressTickerJob(progressTickerJob, job)
}

/**
 * Clears the reference after cancelling, so a null job means no pending hide.
 */
internal fun cancelAutoHideControls(autoHideJob: MutableState<Job?>) {
    getAutoHideJob(autoHideJob)?.cancel()
    setAutoHideJob(autoHideJob, null)
}

internal fun cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob: MutableState<Job?>) {
    getEncryptedResumeWatchdogJob(encryptedResumeWatchdogJob)?.cancel()
    setEncryptedResumeWatchdogJob(encryptedResumeWatchdogJob, null)
}

/**
 * Also hides the indicator at once instead of waiting for the timer.
 */
internal fun cancelPlayPauseFeedback(feedbackJob: MutableState<Job?>, feedbackVisible: MutableState<Boolean>) {
    getHidePlayPauseFeedbackJob(feedbackJob)?.cancel()
    setHidePlayPauseFeedbackJob(feedbackJob, null)
    setPlayPauseFeedbackVisible(feedbackVisible, false)
}

/**
 * Does nothing outside encrypted mode. Otherwise it bumps the generation and drops readiness, the
 * resumed flag, the view and the render target, so the next host starts unready. The logged
 * generation is the value after the increment.
 */
internal fun recreatePreviewHost(encryptedMode: Boolean, previewGeneration: MutableIntState, previewReady: MutableState<Boolean>, glSurfaceResumed: MutableState<Boolean>, previewView: MutableState<DisplayManagerView?>, yuvRenderTarget: MutableState<YuvRenderTarget?>, reason: String) {
    if (!encryptedMode) return
    ServiceLocator.logger.d("CloudVideoPlayerRoute", "surface.host.recreate reason=${reason} generation=${getPreviewGeneration(previewGeneration) + 1}")
    setPreviewGeneration(previewGeneration, getPreviewGeneration(previewGeneration) + 1)
    setPreviewReady(previewReady, false)
    setGlSurfaceResumed(glSurfaceResumed, false)
    setPreviewView(previewView, null)
    setYuvRenderTarget(yuvRenderTarget, null)
}

/**
 * Resumes only when a view exists, is ready and is not yet resumed; the flag makes repeated calls
 * do nothing. A frame render is requested right after resuming.
 */
internal fun resumePreviewHost(previewView: MutableState<DisplayManagerView?>, previewReady: MutableState<Boolean>, glSurfaceResumed: MutableState<Boolean>, reason: String) {
    getPreviewView(previewView)?.let { view ->
        if (isPreviewReady(previewReady) && !isGlSurfaceResumed(glSurfaceResumed)) {
            ServiceLocator.logger.d("CloudVideoPlayerRoute", "surface.gl.resume reason=${reason} view=${System.identityHashCode(view)}")
            view.onResume()
            view.requestFrameRender()
            setGlSurfaceResumed(glSurfaceResumed, true)
        }
    }
}

/**
 * Needs only the resumed flag, not readiness; the flag is cleared before onPause.
 */
internal fun pausePreviewHost(previewView: MutableState<DisplayManagerView?>, glSurfaceResumed: MutableState<Boolean>, reason: String) {
    getPreviewView(previewView)?.let { view ->
        if (isGlSurfaceResumed(glSurfaceResumed)) {
            ServiceLocator.logger.d("CloudVideoPlayerRoute", "surface.gl.pause reason=${reason} view=${System.identityHashCode(view)}")
            setGlSurfaceResumed(glSurfaceResumed, false)
            view.onPause()
        }
    }
}

/**
 * Cancelling the pending hide first means rapid calls keep the indicator shown until 500 ms after
 * the last one.
 */
internal fun showPlayPauseFeedback(scope: CoroutineScope, feedbackJob: MutableState<Job?>, feedbackPlaying: MutableState<Boolean>, feedbackVisible: MutableState<Boolean>, playing: Boolean) {
    getHidePlayPauseFeedbackJob(feedbackJob)?.cancel()
    setPlayPauseFeedbackPlaying(feedbackPlaying, playing)
    setPlayPauseFeedbackVisible(feedbackVisible, true)
    val job = scope.launch {
        delay(500)
        setPlayPauseFeedbackVisible(feedbackVisible, false)
        // The job clears its own reference only after hiding the indicator.
        setHidePlayPauseFeedbackJob(feedbackJob, null)
    }
    setHidePlayPauseFeedbackJob(feedbackJob, job)
}

// Hides the fullscreen controls after 2.5 s if playback is still running undisturbed.
internal fun scheduleAutoHideControls(scope: CoroutineScope, autoHideJob: MutableState<Job?>, isFullscreen: MutableState<Boolean>, prepared: MutableState<Boolean>, isTracking: MutableState<Boolean>, playbackEndedDialogShown: MutableState<Boolean>, encryptedMode: Boolean, encryptedIsPlaying: MutableState<Boolean>, videoView: MutableState<VideoView?>, controlsVisible: MutableState<Boolean>, screenState: MutableState<CloudVideoPlayerUiState>) {
    cancelAutoHideControls(autoHideJob)
    // If any condition fails, the earlier cancel still stands and no hide is scheduled.
    if (!isFullscreen.value || !prepared.value || isTracking.value || playbackEndedDialogShown.value || !isPlaybackRunning(encryptedMode, encryptedIsPlaying, videoView)) {
        return
    }
    val job = scope.launch {
        delay(2500)
        // The conditions are checked again because state may change during the 2.5 s wait.
        if (isFullscreen.value && prepared.value && !isTracking.value && !playbackEndedDialogShown.value && isPlaybackRunning(encryptedMode, encryptedIsPlaying, videoView)) {
            setControlsVisible(controlsVisible, screenState, false)
        }
    }
    setAutoHideJob(autoHideJob, job)
}

internal fun setFullscreenUi(isFullscreen: MutableState<Boolean>, controlsVisible: MutableState<Boolean>, screenState: MutableState<CloudVideoPlayerUiState>, autoHideJob: MutableState<Job?>, fullscreen: Boolean, showControls: Boolean = true) {
    // No mode change: controls are only re-shown when fullscreen is requested again with
    // showControls set.
    if (isFullscreen(isFullscreen) == fullscreen) {
        if (fullscreen && showControls) {
            setControlsVisible(controlsVisible, screenState, true)
            return
        } else {
            return
        }
    }
    // On a real mode change with showControls false, leaving fullscreen cancels the pending hide,
    // while entering fullscreen leaves the controls as they are.
    setFullscreen(isFullscreen, fullscreen)
    if (showControls) {
        setControlsVisible(controlsVisible, screenState, true)
    } else if (!fullscreen) {
        cancelAutoHideControls(autoHideJob)
    }
}

/**
 * Any non-empty cached list wins over the inferred one, even if some entries are 0. Negative
 * entries count as 0: with an empty cache and inferred [30000, -1], the total is 30000.
 */
internal fun buildEncryptedTotalDurationMs(inferredDurationsMs: List<Long>, cachedDurationsMs: MutableState<List<Long>>): Long {
    val durations = if (getSourceDurationsMs(cachedDurationsMs).isNotEmpty()) {
        getSourceDurationsMs(cachedDurationsMs)
    } else {
        inferredDurationsMs
    }
    return durations.sumOf { it.coerceAtLeast(0L) }
}
