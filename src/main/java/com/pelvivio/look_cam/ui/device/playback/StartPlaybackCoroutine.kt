/*
 * Starts a file-playback session once any earlier release has finished, and routes the
 * controller's callbacks into view-model updates and shared Compose state. A generation counter is
 * checked after each suspension point. The start is dropped if a newer request bumped the counter
 * while the release was being joined. The pause after starting runs only if the generation still
 * matches. On first frame, error and end, the callbacks clear the resume watchdog, the
 * awaiting-frame flag and the background pause guard. Errors may be handed to a single automatic
 * restart, and the end of playback releases the controller before the ended dialog is shown.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ui.device.toAppResult
import com.pelvivio.look_cam.ui.device.toUiError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

/**
 * 回放启动协程：
 * 1. 先等待上一次释放任务完成，再创建新的播放会话；
 * 2. 如果在挂起等待期间收到更新一代的启动请求，当前协程放弃本次执行。
 */
internal suspend fun startPlaybackCoroutine(
    pendingRelease: Job?,
    playbackStartGeneration: AtomicInteger,
    startGeneration: Int,
    logger: Logger,
    playbackControllerStarted: AtomicBoolean,
    vm: DeviceFilePlaybackViewModel,
    config: PlaybackFileConfig,
    target: YuvRenderTarget,
    effectiveAllowWarmSessionReuse: Boolean,
    viewStartedFlag: AtomicBoolean,
    playbackResumeWatchdogJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    initialPlaybackAutoRetryEligible: MutableState<Boolean>,
    context: Context,
    startPlayback: Ref.ObjectRef<(PlaybackFileConfig, Boolean) -> Unit>,
    initialPlaybackAutoRetryConsumed: MutableState<Boolean>,
    lastPlaybackPositionMs: MutableLongState,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    activity: MainActivity,
    backgroundReleaseJob: MutableState<Job?>,
    releaseJob: MutableState<Job?>,
    startJob: MutableState<Job?>,
    backgroundPauseJob: MutableState<Job?>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    backgroundPauseRunning: MutableState<Boolean>,
    showPlaybackEndedDialog: Ref.ObjectRef<() -> Unit>
) {
    // Joining first keeps the old session's teardown from overlapping the new start. A null job
    // means there is nothing to wait for.
    pendingRelease?.join()
    // A newer start request changes the shared counter, so a startGeneration of 3 against a
    // current value of 4 returns here without touching the controller.
    if (playbackStartGeneration.get() != startGeneration) {
        logger.d(
            "DeviceFilePlaybackRouteEntry",
            "playback.start.skip generation=$startGeneration reason=stale"
        )
        return
    }
    // This is set before startPlayback is called. The error and ended callbacks reset it to false.
    playbackControllerStarted.set(true)
    logger.d(
        "DeviceFilePlaybackRouteEntry",
        "playback.start.begin generation=$startGeneration thread=${Thread.currentThread().name}"
    )
    vm.playbackController.startPlayback(
        config = config,
        renderTarget = target,
        allowWarmSessionReuse = effectiveAllowWarmSessionReuse,
        callback = object : LivePreviewController.Callback {
            override fun onConnecting() {
                vm.onPlaybackConnecting()
            }

            override fun onFirstFrame() {
                logger.d(
                    "DeviceFilePlaybackRouteEntry",
                    "playback.firstFrame generation=$startGeneration"
                )
                // A first frame ends the resume wait, so the watchdog, the awaiting flag and the
                // guard deadline are cleared; a deadline of 0 means no guard.
                cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
                awaitingResumeFrame.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                // Both auto-retry flags are turned off once a frame has arrived, so a later error
                // is not retried as an initial-start failure.
                currentStartAllowsAutoRetry.value = false
                initialPlaybackAutoRetryEligible.value = false
                vm.onPlaybackFirstFrame()
            }

            override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
                // A report with zero position and zero duration, such as 0/0, is not taken as
                // proof that playback resumed, so the watchdog keeps running.
                if (positionMs > 0L || durationMs > 0L) {
                    markBackgroundResumeActive(
                        vm = vm,
                        logger = logger,
                        awaitingResumeFrame = awaitingResumeFrame,
                        playbackResumeWatchdogJob = playbackResumeWatchdogJob,
                        backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
                        reason = "progress"
                    )
                }
                // Progress is forwarded to the view model whether or not the resume marker ran.
                vm.onPlaybackProgress(positionMs, durationMs)
            }

            override fun onError(reason: LivePreviewFailureReason) {
                // Wraps the bare reason with a null second argument so both error paths share one
                // handler.
                onError(LivePreviewError(reason, null))
            }

            override fun onError(error: LivePreviewError) {
                // Cleanup runs before the retry decision, so a retried start begins with the
                // started flag false and no watchdog.
                playbackControllerStarted.set(false)
                cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
                awaitingResumeFrame.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                val message = error.toUiError()
                // The retry helper receives the converted message plus every job and flag it needs
                // to release and restart. When it returns true, the error is neither logged nor
                // passed to the view model.
                if (
                    retryInitialPlaybackStartIfNeeded(
                        logger = logger,
                        startPlayback = startPlayback,
                        currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
                        initialPlaybackAutoRetryEligible = initialPlaybackAutoRetryEligible,
                        initialPlaybackAutoRetryConsumed = initialPlaybackAutoRetryConsumed,
                        lastPlaybackPositionMs = lastPlaybackPositionMs,
                        vm = vm,
                        forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
                        playbackStartGeneration = playbackStartGeneration,
                        playbackControllerStarted = playbackControllerStarted,
                        activity = activity,
                        backgroundReleaseJob = backgroundReleaseJob,
                        playbackResumeWatchdogJob = playbackResumeWatchdogJob,
                        awaitingResumeFrame = awaitingResumeFrame,
                        backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
                        releaseJob = releaseJob,
                        startJob = startJob,
                        backgroundPauseJob = backgroundPauseJob,
                        startedConfig = startedConfig,
                        backgroundPauseRunning = backgroundPauseRunning,
                        error = message
                    )
                ) {
                    return
                }
                logger.w(
                    "DeviceFilePlaybackRouteEntry",
                    "playback.error generation=$startGeneration message=${message.message.asString(context)}"
                )
                // Only failures the retry helper did not take over reach the UI as an error
                // message.
                vm.onPlaybackError(message.message)
            }

            override fun onPlaybackEnded() {
                playbackControllerStarted.set(false)
                cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
                awaitingResumeFrame.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                logger.d(
                    "DeviceFilePlaybackRouteEntry",
                    "playback.ended generation=$startGeneration"
                )
                // The controller is released with the same shared jobs and flags used by the
                // start, before the view model hears that playback ended.
                releasePlaybackController(
                    playbackStartGeneration = playbackStartGeneration,
                    playbackControllerStarted = playbackControllerStarted,
                    activity = activity,
                    backgroundReleaseJob = backgroundReleaseJob,
                    playbackResumeWatchdogJob = playbackResumeWatchdogJob,
                    awaitingResumeFrame = awaitingResumeFrame,
                    backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
                    releaseJob = releaseJob,
                    startJob = startJob,
                    backgroundPauseJob = backgroundPauseJob,
                    startedConfig = startedConfig,
                    backgroundPauseRunning = backgroundPauseRunning,
                    vm = vm,
                    reason = "playback.ended"
                )
                // The view model is notified first and the dialog is shown afterwards. A null
                // dialog holder throws UninitializedPropertyAccessException, so it must be
                // assigned before any playback can end.
                vm.onPlaybackEnded()
                (
                    showPlaybackEndedDialog.element
                        ?: throw UninitializedPropertyAccessException(
                            "lateinit property showPlaybackEndedDialog has not been initialized"
                        )
                    )()
            }
        }
    )
    logger.d(
        "DeviceFilePlaybackRouteEntry",
        "playback.start.invoke.complete generation=$startGeneration"
    )
    // After startPlayback returns, the session is paused at once when this start is still current
    // and either the view has not started or shouldResumeOnStart is set. For example, with
    // viewStartedFlag false the new session stays paused rather than playing.
    if (
        playbackStartGeneration.get() == startGeneration &&
        (
            viewStartedFlag.get().not() ||
                vm.uiState.value.shouldResumeOnStart
            )
    ) {
        logger.d(
            "DeviceFilePlaybackRouteEntry",
            "playback.start.pauseImmediately generation=$startGeneration flag=${viewStartedFlag.get()} shouldResume=${vm.uiState.value.shouldResumeOnStart}"
        )
        // The pause result is converted but not checked, so a failed pause does not stop this
        // function.
        vm.playbackController.pausePlayback().toAppResult()
    }
}
