/*
 * Shows the end-of-playback prompt and moves one shared VideoView between the route's ordered
 * source URIs. showPlaybackEndedDialog launches an alert in the given scope; on confirm it resets
 * state and calls the startPlayback callback, and on cancel it navigates up. startSourceAt loads
 * one source and puts the UI into a buffering, controls-shown, not-playing state, and both
 * playNextSource and seekToGlobalPosition reach new sources through it. All mutable state lives in
 * Compose state holders owned by the caller, and each entry point returns early when
 * routeRunGuard.isActive() is false.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.content.res.Resources
import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Playback-ended dialog, switching to the next source, and seeking across sources.
internal fun showPlaybackEndedDialog(
    routeRunGuard: CloudVideoPlayerRouteRunGuard, scope: CoroutineScope, playbackEndedDialogShown: MutableState<Boolean>, playbackEndedDialogJob: MutableState<Job?>, startPlayback: Ref.ObjectRef<(Boolean) -> Unit>, onNavigateUp: () -> Unit, resources: Resources, encryptedMode: Boolean, encryptedSourceSeeds: List<String>, sourceUris: List<Uri>, encryptedResumeWatchdogJob: MutableState<Job?>, prepared: MutableState<Boolean>, currentSourceIndex: MutableIntState, resumePositionMs: MutableIntState, encryptedIsPlaying: MutableState<Boolean>, backgroundResumeInFlight: MutableState<Boolean>, backgroundResumePauseGuardUntilElapsedMs: MutableLongState, shouldResumePlaybackAfterBackground: MutableState<Boolean>, encryptedFirstFrameGeneration: MutableIntState, encryptedProgressGeneration: MutableIntState, inferredEncryptedSourceDurationsMs: List<Long>, route: CloudVideoPlayerRoute, sourceDurationsMs: MutableState<List<Long>>, playbackTimePlaceholder: String, screenState: MutableState<CloudVideoPlayerUiState>
) {
    if (!routeRunGuard.isActive()) return
    // The flag is set before the coroutine starts, so a second call while the alert is pending
    // returns here instead of stacking dialogs.
    if (playbackEndedDialogShown.value) return
    playbackEndedDialogShown.value = true
    // Any earlier job is cancelled before the holder is overwritten, so the holder only ever
    // tracks one dialog coroutine.
    playbackEndedDialogJob.value?.cancel()
    playbackEndedDialogJob.value = scope.launch {
        try {
            val result = ServiceLocator.dialogs.alert(AlertSpec {
                title = resources.getString(R.string.playback_end_dialog_title).asUiText()
                message = resources.getString(R.string.playback_end_dialog_message).asUiText()
                confirm("replay", resources.getString(R.string.playback_end_action_replay))
                cancel("back", resources.getString(R.string.playback_end_action_back))
                cancelPolicy = CancelPolicy.BlockAll
            })
            when (result) {
                AlertResult.Confirmed -> {
                    // State is reset before startPlayback runs, so the restart begins from a clean
                    // state. resetPlaybackState also receives the dialog flag and job holder, and
                    // the finally block below clears both again afterwards.
                    resetPlaybackState(
                        encryptedMode = encryptedMode,
                        encryptedSourceSeeds = encryptedSourceSeeds,
                        sourceUris = sourceUris,
                        encryptedResumeWatchdogJob = encryptedResumeWatchdogJob,
                        prepared = prepared,
                        currentSourceIndex = currentSourceIndex,
                        resumePositionMs = resumePositionMs,
                        encryptedIsPlaying = encryptedIsPlaying,
                        backgroundResumeInFlight = backgroundResumeInFlight,
                        backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
                        shouldResumePlaybackAfterBackground = shouldResumePlaybackAfterBackground,
                        playbackEndedDialogShown = playbackEndedDialogShown,
                        playbackEndedDialogJob = playbackEndedDialogJob,
                        encryptedFirstFrameGeneration = encryptedFirstFrameGeneration,
                        encryptedProgressGeneration = encryptedProgressGeneration,
                        inferredEncryptedSourceDurationsMs = inferredEncryptedSourceDurationsMs,
                        route = route,
                        sourceDurationsMs = sourceDurationsMs,
                        playbackTimePlaceholder = playbackTimePlaceholder,
                        screenState = screenState,
                    )
                    // startPlayback is a Ref filled in by the caller. If it is still null, this
                    // throws instead of silently skipping the replay, and the finally block still
                    // runs.
                    val start = startPlayback.element
                        ?: throw UninitializedPropertyAccessException("lateinit property startPlayback has not been initialized")
                    start.invoke(false)
                }

                // Cancelled is the result tied to the "back" action, so it leaves the route.
                AlertResult.Cancelled -> {
                    onNavigateUp()
                }

                else -> Unit
            }
        } finally {
            // This runs after confirm, cancel, any other result, or cancellation of the job, so a
            // later playback end can show the dialog again.
            playbackEndedDialogShown.value = false
            playbackEndedDialogJob.value = null
        }
    }
}

internal fun startSourceAt(
    routeRunGuard: CloudVideoPlayerRouteRunGuard, sourceUris: List<Uri>, videoView: MutableState<VideoView?>, prepared: MutableState<Boolean>, currentSourceIndex: MutableIntState, encryptedIsPlaying: MutableState<Boolean>, screenState: MutableState<CloudVideoPlayerUiState>, controlsVisible: MutableState<Boolean>, encryptedMode: Boolean, autoHideJob: MutableState<Job?>, index: Int, pageLoading: Boolean
) {
    // Returns without touching any state when the route is inactive, no view is attached, or the
    // index is outside sourceUris (getOrNull).
    if (!routeRunGuard.isActive()) return
    val playerView = videoView.value ?: return
    val uri = sourceUris.getOrNull(index) ?: return
    // Readiness and playing flags are cleared and the index is updated before the URI changes, so
    // the UI describes the new source as not yet ready.
    prepared.value = false
    currentSourceIndex.intValue = index
    encryptedIsPlaying.value = false
    setBufferingVisible(screenState = screenState, visible = true)
    setControlsVisible(controlsVisible = controlsVisible, screenState = screenState, visible = true)
    renderPlayState(encryptedMode = encryptedMode, prepared = prepared, screenState = screenState, playing = false)
    cancelAutoHideControls(autoHideJob = autoHideJob)
    setPageLoading(screenState = screenState, loading = pageLoading)
    // resumePositionMs is not read here. Callers set it beforehand: playNextSource sets 0 and
    // seekToGlobalPosition sets the in-source offset.
    playerView.setVideoURI(uri)
    playerView.requestFocus()
    // start() is called straight after setVideoURI. A VideoView records the request and begins
    // playing once the new source is prepared.
    playerView.start()
}

internal fun playNextSource(
    routeRunGuard: CloudVideoPlayerRouteRunGuard, sourceUris: List<Uri>, videoView: MutableState<VideoView?>, currentSourceIndex: MutableIntState, sourceDurationsMs: MutableState<List<Long>>, resumePositionMs: MutableIntState, prepared: MutableState<Boolean>, encryptedIsPlaying: MutableState<Boolean>, screenState: MutableState<CloudVideoPlayerUiState>, controlsVisible: MutableState<Boolean>, encryptedMode: Boolean, autoHideJob: MutableState<Job?>
): Boolean {
    // Returns false when nothing follows, so the caller can treat this as the real end. For
    // example, with 3 sources at index 2, nextIndex is 3, which is not less than 3, so it returns
    // false.
    if (!routeRunGuard.isActive()) return false
    val playerView = videoView.value ?: return false
    val nextIndex = currentSourceIndex.intValue + 1
    if (nextIndex >= sourceUris.size) return false
    // VideoView.duration can be negative when unknown. Clamping to 0 makes the check below skip
    // recording it.
    val finishedDuration = playerView.duration.coerceAtLeast(0).toLong()
    if (finishedDuration > 0L && currentSourceIndex.intValue in sourceDurationsMs.value.indices) {
        // A copied list is assigned, rather than the stored list being mutated, so the state
        // holder receives a new value. The write only happens when the current index exists in the
        // list.
        sourceDurationsMs.value = sourceDurationsMs.value.toMutableList().apply {
            this[currentSourceIndex.intValue] = finishedDuration
        }
    }
    resumePositionMs.intValue = 0
    startSourceAt(
        routeRunGuard = routeRunGuard, sourceUris = sourceUris, videoView = videoView, prepared = prepared, currentSourceIndex = currentSourceIndex, encryptedIsPlaying = encryptedIsPlaying, screenState = screenState, controlsVisible = controlsVisible, encryptedMode = encryptedMode, autoHideJob = autoHideJob, index = nextIndex, pageLoading = false
    )
    // True means the next source was handed to startSourceAt. The guard, the view and the index
    // were all checked above.
    return true
}

// Maps a position on the combined timeline of all sources to a source and an offset inside it.
internal fun seekToGlobalPosition(
    routeRunGuard: CloudVideoPlayerRouteRunGuard, sourceUris: List<Uri>, videoView: MutableState<VideoView?>, resumePositionMs: MutableIntState, sourceDurationsMs: MutableState<List<Long>>, currentSourceIndex: MutableIntState, prepared: MutableState<Boolean>, encryptedIsPlaying: MutableState<Boolean>, screenState: MutableState<CloudVideoPlayerUiState>, controlsVisible: MutableState<Boolean>, encryptedMode: Boolean, autoHideJob: MutableState<Job?>, positionMs: Long
) {
    if (!routeRunGuard.isActive()) return
    val playerView = videoView.value ?: return
    // With a single source the position is clamped to the player's duration. For example, 90000 ms
    // with a 60000 ms video seeks to 60000, and an unknown (negative) duration clamps to 0.
    if (sourceUris.size <= 1) {
        resumePositionMs.intValue = positionMs.coerceAtLeast(0L).coerceAtMost(playerView.duration.coerceAtLeast(0).toLong()).toInt()
        playerView.seekTo(resumePositionMs.intValue)
        return
    }
    val totalDuration = buildCloudVideoPlayerTotalDurationMs(
        sourceUris = sourceUris, sourceDurationsMs = sourceDurationsMs.value, currentSourceIndex = currentSourceIndex.intValue, currentDurationMs = playerView.duration.coerceAtLeast(0).toLong()
    )
    // The target is clamped into 0..totalDuration, so values past the end fall into the last
    // segment.
    val targetPosition = positionMs.coerceAtLeast(0L).coerceAtMost(totalDuration)
    var cursor = 0L
    // Walks the sources in order, accumulating start offsets in cursor. Unknown durations (0 or
    // less) count as 0, except for the current source, which uses the live player duration.
    // Example: durations [10000, 0, 20000], current index 1 playing 15000 ms, and target 18000.
    // Segment 0 ends at 10000; segment 1 ends at 25000, so the result is index 1 with offset 8000,
    // giving seekTo(8000). A target of 30000 instead lands in index 2 at offset 5000 and calls
    // startSourceAt(2).
    sourceDurationsMs.value.forEachIndexed { index, rawDuration ->
        val duration = rawDuration.takeIf { it > 0L } ?: if (index == currentSourceIndex.intValue) playerView.duration.coerceAtLeast(0).toLong() else 0L
        val segmentEnd = cursor + duration
        // The last index always matches, which catches targets at or beyond the summed durations.
        // The offset is then clamped to that segment's duration.
        if (index == sourceDurationsMs.value.lastIndex || targetPosition < segmentEnd) {
            resumePositionMs.intValue = (targetPosition - cursor).coerceAtLeast(0L).coerceAtMost(duration).toInt()
            if (index == currentSourceIndex.intValue) {
                playerView.seekTo(resumePositionMs.intValue)
            } else {
                // The offset stays in resumePositionMs because startSourceAt loads the source
                // without seeking.
                startSourceAt(
                    routeRunGuard = routeRunGuard, sourceUris = sourceUris, videoView = videoView, prepared = prepared, currentSourceIndex = currentSourceIndex, encryptedIsPlaying = encryptedIsPlaying, screenState = screenState, controlsVisible = controlsVisible, encryptedMode = encryptedMode, autoHideJob = autoHideJob, index = index, pageLoading = false
                )
            }
            return
        }
        // The next segment starts where this one ended.
        cursor = segmentEnd
    }
}
