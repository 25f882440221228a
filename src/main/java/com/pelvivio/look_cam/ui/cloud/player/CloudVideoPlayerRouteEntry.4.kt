/*
 * Keeps the encrypted playback path of the cloud video player consistent across progress updates,
 * background resume and source resets by reading and writing shared Compose state holders that the
 * caller passes in. Progress updates resolve a total duration and clamp the position into it
 * before copying both into the screen state. A background resume is marked active only while its
 * pending flag is set. A delayed watchdog job reloads playback if neither the first-frame nor the
 * progress generation counter rises within its window. Resetting cancels that watchdog, clears the
 * flags and counters, rebuilds the per-source duration list and then writes a zeroed screen state.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.net.Uri
import android.os.SystemClock
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Declared elsewhere in this file:
//   private fun readScreenState(state: MutableState<CloudVideoPlayerUiState>): CloudVideoPlayerUiState
//   private fun MutableState<Boolean>.setAutoResumeFlag(value: Boolean)
//   private fun MutableState<Boolean>.setResumePending(value: Boolean)
//   private fun MutableState<Boolean>.isEndedDialogShown(): Boolean
//   internal fun MutableState<Boolean>.setEndedDialogShown(value: Boolean)
//   private fun MutableState<Boolean>.setHoldFlag(value: Boolean)
//   internal fun MutableState<Job?>.currentJob(): Job?
//   internal fun MutableState<Job?>.setCurrentJob(job: Job?)
//   private fun storeWatchdogJob(state: MutableState<Job?>, job: Job?)
//   private fun MutableState<Boolean>.isBackgroundResumePending(): Boolean
//   private fun MutableState<Boolean>.setBackgroundResumePending(value: Boolean)
//   private fun MutableIntState.setFirstFrameGeneration(value: Int)
//   private fun MutableIntState.setProgressGeneration(value: Int)
//   private fun MutableState<List<Long>>.setPlaylistDurations(durations: List<Long>)
//   private fun MutableIntState.setFrameCounter(value: Int)
//   private fun MutableIntState.setProgressCounter(value: Int)
//   private fun MutableLongState.setResumeDeadline(value: Long)
//   private fun updateScreenState(state: MutableState<CloudVideoPlayerUiState>, update: (CloudVideoPlayerUiState) -> CloudVideoPlayerUiState)
//   private fun syncStaticScreenState(route: CloudVideoPlayerRoute, isLocal: Boolean, state: MutableState<Boolean>, screenState: MutableState<CloudVideoPlayerUiState>)
//   private fun renderPlayState(isLocal: Boolean, state: MutableState<Boolean>, screenState: MutableState<CloudVideoPlayerUiState>, isPlaying: Boolean)
//   private fun setBufferingVisible(state: MutableState<CloudVideoPlayerUiState>, visible: Boolean)
//   internal fun cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob: MutableState<Job?>)
//   private fun buildEncryptedTotalDurationMs(inferredDurationsMs: List<Long>, cachedDurationsMs: MutableState<List<Long>>): Long
//   private fun buildCloudVideoPlayerDurationText(positionMs: Long, durationMs: Long): String
//   private fun scheduleAutoHideControls(...)
internal fun updateEncryptedProgress(
    decryptedPlaylistItemDurationsMs: List<Long>,
    playlistDurationsState: MutableState<List<Long>>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    positionMs: Long = 0L,
    durationMs: Long = buildEncryptedTotalDurationMs(decryptedPlaylistItemDurationsMs, playlistDurationsState),
    ended: Boolean = false,
) {
    // A positive durationMs wins. Otherwise the total is rebuilt from the per-item durations and
    // the cached duration list, so callers passing 0 or a negative value still get a total when
    // one is known.
    val resolvedTotalMs = if (durationMs > 0L) {
        durationMs
    } else {
        buildEncryptedTotalDurationMs(decryptedPlaylistItemDurationsMs, playlistDurationsState)
    }
    // Negative positions are treated as 0 before any clamping.
    val safePosMs = positionMs.coerceAtLeast(0L)
    // When the flag is set and the total is known, the position is pinned to the total, so the bar
    // shows the end whatever positionMs says.
    val clampedPosMs = if (ended && resolvedTotalMs > 0L) {
        resolvedTotalMs
    } else if (resolvedTotalMs > 0L) {
        // With a total of 60000 ms, a reported position of 61500 ms is stored as 60000 ms.
        safePosMs.coerceAtMost(resolvedTotalMs)
    } else {
        safePosMs
    }
    // The stored duration is never zero. With no known total, the clamped position stands in, so a
    // 5000 ms position with a total of 0 gives 5000. With both at zero it falls back to 1.
    val effectiveDurationMs = when {
        resolvedTotalMs > 0L -> resolvedTotalMs
        clampedPosMs > 0L -> clampedPosMs
        else -> 1L
    }
    // Both stored values are capped at Int.MAX_VALUE, while the text is built from the uncapped
    // position and total.
    updateScreenState(screenState) { current ->
        current.copy(
            positionMs = clampedPosMs.coerceAtMost(Int.MAX_VALUE.toLong()),
            durationMs = effectiveDurationMs.coerceAtMost(Int.MAX_VALUE.toLong()),
            durationText = buildCloudVideoPlayerDurationText(
                positionMs = clampedPosMs,
                durationMs = if (resolvedTotalMs > 0L) resolvedTotalMs else effectiveDurationMs,
            ),
        )
    }
}

internal fun scheduleEncryptedResumeWatchdog(
    enabled: Boolean,
    runGuard: CloudVideoPlayerRouteRunGuard,
    scope: CoroutineScope,
    firstFrameGeneration: MutableIntState,
    progressGeneration: MutableIntState,
    watchdogJob: MutableState<Job?>,
    reloadPlaybackAction: Ref.ObjectRef<() -> Unit>,
    playbackEnded: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    reason: String,
) {
    // Nothing is scheduled when the watchdog is disabled or the run guard reports no active run,
    // and in that case any watchdog already pending is left untouched.
    if (!enabled || !runGuard.isActive()) return
    // The run generation and both counters are captured now. The job later compares against these
    // snapshots, so only an increase after scheduling counts as progress.
    val capturedGeneration = runGuard.currentRunGeneration()
    val capturedFirstFrameGeneration = firstFrameGeneration.intValue
    val capturedProgressGeneration = progressGeneration.intValue
    // Cancelling first means each call replaces the pending watchdog, so rescheduling restarts the
    // 4 second window.
    cancelEncryptedResumeWatchdog(watchdogJob)
    val job = scope.launch {
        // 恢复后若 4 秒内既无新帧也无进度回调，则重新加载播放。
        delay(4_000L)
        // The stored handle is cleared before any check, so every exit path leaves no finished job
        // in watchdogJob.
        storeWatchdogJob(watchdogJob, null)
        // A different run generation means playback was restarted since scheduling, so this stale
        // job stops here. It also stops once the ended dialog is shown or the screen shows an
        // error.
        if (!runGuard.isCurrentRun(capturedGeneration)) return@launch
        if (playbackEnded.isEndedDialogShown()) return@launch
        if (readScreenState(screenState).isError) return@launch
        // Either counter rising since capture is enough to treat playback as alive.
        val frameAdvanced = firstFrameGeneration.intValue > capturedFirstFrameGeneration
        val progressAdvanced = progressGeneration.intValue > capturedProgressGeneration
        if (frameAdvanced || progressAdvanced) return@launch
        ServiceLocator.logger.w("CloudVideoPlayerRoute", "watchdog.fire reason=$reason")
        // The reload action is read only when the watchdog fires, so it may be assigned after
        // scheduling. If it is still null at that point, the job throws
        // UninitializedPropertyAccessException.
        val reloadPlayback = reloadPlaybackAction.element
            ?: throw UninitializedPropertyAccessException(
                "lateinit property reloadPlaybackAction has not been initialized",
            )
        reloadPlayback()
    }
    // The new job is recorded so that cancelEncryptedResumeWatchdog and later scheduling calls can
    // stop it.
    storeWatchdogJob(watchdogJob, job)
}

internal fun markEncryptedBackgroundResumeActive(
    backgroundResumePending: MutableState<Boolean>,
    resumeDeadlineMs: MutableLongState,
    watchdogJob: MutableState<Job?>,
    playbackReady: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    isLocal: Boolean,
    holdOverlayOnPause: MutableState<Boolean>,
    scope: CoroutineScope,
    autoHideJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    pausedOverlayVisible: MutableState<Boolean>,
    recentSeekOverlay: MutableState<Boolean>,
    videoViewRef: MutableState<VideoView?>,
    statsProvider: MutableState<Boolean>,
    triggerSource: String,
) {
    // Acts only while a background resume is pending. Clearing the flag at once makes repeated
    // triggers from other sources no-ops until the flag is set again.
    if (!backgroundResumePending.isBackgroundResumePending()) return
    backgroundResumePending.setBackgroundResumePending(false)
    // The deadline is 800 ms ahead on the elapsedRealtime clock, which is monotonic and unaffected
    // by wall-clock changes.
    resumeDeadlineMs.setResumeDeadline(SystemClock.elapsedRealtime() + 800L)
    // Any pending resume watchdog is cancelled here, so it cannot reload playback during this
    // resume.
    cancelEncryptedResumeWatchdog(watchdogJob)
    playbackReady.setResumePending(true)
    setBufferingVisible(screenState, visible = false)
    // The screen is switched to not buffering and playing. The controls auto-hide timer is then
    // scheduled with the same overlay and readiness state.
    renderPlayState(isLocal, holdOverlayOnPause, screenState, true)
    scheduleAutoHideControls(
        scope,
        autoHideJob,
        controlsVisible,
        holdOverlayOnPause,
        pausedOverlayVisible,
        recentSeekOverlay,
        isLocal,
        playbackReady,
        videoViewRef,
        statsProvider,
        screenState,
    )
    ServiceLocator.logger.d("CloudVideoPlayerRoute", "play.resume.active source=$triggerSource")
}

internal fun resetPlaybackState(
    encryptedMode: Boolean,
    encryptedSourceSeeds: List<String>,
    sourceUris: List<Uri>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    prepared: MutableState<Boolean>,
    currentSourceIndex: MutableIntState,
    resumePositionMs: MutableIntState,
    encryptedIsPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    playbackEndedDialogJob: MutableState<Job?>,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    inferredEncryptedSourceDurationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    sourceDurationsMs: MutableState<List<Long>>,
    playbackTimePlaceholder: String,
    screenState: MutableState<CloudVideoPlayerUiState>,
) {
    // The watchdog is cancelled first, so a job from the previous playback cannot fire a reload
    // after the reset.
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    prepared.setAutoResumeFlag(false)
    currentSourceIndex.setFrameCounter(0)
    resumePositionMs.setProgressCounter(0)
    encryptedIsPlaying.setResumePending(false)
    backgroundResumeInFlight.setBackgroundResumePending(false)
    backgroundResumePauseGuardUntilElapsedMs.setResumeDeadline(0L)
    shouldResumePlaybackAfterBackground.setHoldFlag(false)
    playbackEndedDialogShown.setEndedDialogShown(false)
    // The ended-dialog job is cancelled and its handle cleared, together with the shown flag reset
    // just above.
    playbackEndedDialogJob.currentJob()?.cancel()
    playbackEndedDialogJob.setCurrentJob(null)
    // Both generation counters return to 0, which becomes the baseline that a newly scheduled
    // watchdog captures.
    encryptedFirstFrameGeneration.setFirstFrameGeneration(0)
    encryptedProgressGeneration.setProgressGeneration(0)
    // Holds one duration per source. The list length follows the encrypted seeds in encrypted mode
    // and the source URIs otherwise. Encrypted entries come from the inferred durations and plain
    // ones from the route's playlistItemDurationsMs, with missing entries set to 0. For example,
    // three seeds with inferred durations [30000, 45000] give [30000, 45000, 0].
    sourceDurationsMs.setPlaylistDurations(
        durations = List(
            size = if (encryptedMode) {
                encryptedSourceSeeds.size
            } else {
                sourceUris.size
            },
        ) { index ->
            if (encryptedMode) {
                inferredEncryptedSourceDurationsMs.getOrNull(index) ?: 0L
            } else {
                route.playlistItemDurationsMs.getOrNull(index) ?: 0L
            }
        },
    )
    // This runs after the duration list is replaced, so buildEncryptedTotalDurationMs is handed
    // the state holding the fresh list. The time text shows the placeholder until durationText is
    // written again.
    updateScreenState(screenState) { current ->
        current.copy(
            positionMs = 0L,
            durationMs = buildEncryptedTotalDurationMs(
                inferredEncryptedSourceDurationsMs,
                sourceDurationsMs,
            ),
            isPlaying = false,
            isLoading = false,
            isBuffering = false,
            durationText = playbackTimePlaceholder,
        )
    }
    // syncStaticScreenState runs last, with encryptedMode passed as its isLocal argument, so
    // whatever it writes lands after the reset above.
    syncStaticScreenState(route, encryptedMode, prepared, screenState)
}
