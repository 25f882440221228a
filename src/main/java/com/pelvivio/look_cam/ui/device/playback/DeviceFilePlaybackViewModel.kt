/*
 * Drives playback of one remote file on a device and keeps a single UI state in step with what the
 * playback controller reports. Loading the device detail builds the `PlaybackFileConfig` published
 * on `playbackConfig`. Playback callbacks (connecting, first frame, progress, error, ended) then
 * move the state through loading, playing and error. Play/pause requests and foreground resume
 * share one single-flight path that calls the controller and then updates flags, while seeks use
 * their own coroutine. Backgrounding is handled in three ordered steps: `pauseForBackground` sets
 * `shouldResumeOnStart`, `markStartedForBackgroundResume` adds `shouldResumeWhenStarted`, and
 * `resumeAfterBackground` resumes only when both flags are set.
 */
package com.pelvivio.look_cam.ui.device.playback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.device.toAppResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The initial state starts with `isLoading` true because `init` begins loading at once. A blank
 * `fileName` shows the generic playback title instead of an empty one.
 */
class DeviceFilePlaybackViewModel(
    private val deviceId: String,
    private val remotePath: String,
    private val fileName: String,
    private val repository: DeviceRepository,
    private val controller: LivePreviewController,
    private val logger: Logger,
) : BaseViewModel<DeviceFilePlaybackUiState>(
    initialState = DeviceFilePlaybackUiState(
        title = if (fileName.isBlank()) UiText.Resource(R.string.playback_title) else UiText.Dynamic(fileName),
        deviceId = deviceId,
        fileName = fileName,
        isLoading = true,
        isError = false,
        isPlaying = false,
        isAwaitingSeekFrame = false,
        shouldResumeOnStart = false,
        isResumingPlayback = false,
        isSeeking = false,
        shouldResumeWhenStarted = false,
        positionMs = 0L,
        durationMs = 0L,
    ),
) {

    /**
     * Stays null until the device detail loads successfully, and is reset to null when loading
     * fails, so a non-null value means a password and path are ready.
     */
    private val _playbackConfig = MutableStateFlow<PlaybackFileConfig?>(null)
    val playbackConfig: StateFlow<PlaybackFileConfig?> = _playbackConfig.asStateFlow()

    /**
     * Returns the same controller instance this ViewModel calls for resume, pause and seek.
     */
    val playbackController: LivePreviewController
        get() = controller
    /**
     * Used by every `changePlaybackState` call, so toggles and foreground resumes pass through one
     * `launchSingleFlight` gate.
     */
    private val playbackToggleAction = SingleFlightAction()

    /**
     * Runs at construction, matching the initial `isLoading = true`.
     */
    init {
        loadDeviceDetail()
    }

    /**
     * Keeps an earlier specific `errorMessage` and falls back to a generic one only when none is
     * set. `isPlaying` and the background-resume flags are left as they were.
     */
    override fun onUnhandledException(t: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isError = true,
                errorMessage = it.errorMessage ?: UiText.Resource(R.string.global_refresh_failed),
                isAwaitingSeekFrame = false,
                isResumingPlayback = false,
                isSeeking = false,
            )
        }
    }

    fun reload() {
        loadDeviceDetail()
    }

    /**
     * A new connection clears both background-resume flags, so a resume planned for an earlier
     * session cannot carry over into this one.
     */
    fun onPlaybackConnecting() {
        setState {
            it.copy(
                isLoading = true,
                isError = false,
                errorMessage = null,
                isPlaying = false,
                isAwaitingSeekFrame = false,
                shouldResumeOnStart = false,
                isResumingPlayback = false,
                isSeeking = false,
                shouldResumeWhenStarted = false,
            )
        }
    }

    /**
     * If the app was backgrounded while connecting, `shouldResumeOnStart` is true and playback
     * stays paused with its resume markers kept. For example, `shouldResumeOnStart` true gives
     * `isPlaying` false. Otherwise `isPlaying` becomes true and `shouldResumeWhenStarted` is
     * cleared.
     */
    fun onPlaybackFirstFrame() {
        setState {
            val shouldStayPaused = it.shouldResumeOnStart
            it.copy(
                isLoading = false,
                isError = false,
                errorMessage = null,
                isPlaying = !shouldStayPaused,
                isAwaitingSeekFrame = false,
                shouldResumeOnStart = shouldStayPaused,
                isResumingPlayback = false,
                isSeeking = false,
                shouldResumeWhenStarted = if (shouldStayPaused) it.shouldResumeWhenStarted else false,
            )
        }
    }

    /**
     * Clears every transient and background flag, then also shows the message as a toast.
     */
    fun onPlaybackError(message: UiText) {
        setState {
            it.copy(
                isLoading = false,
                isError = true,
                errorMessage = message,
                isPlaying = false,
                isAwaitingSeekFrame = false,
                shouldResumeOnStart = false,
                isResumingPlayback = false,
                isSeeking = false,
                shouldResumeWhenStarted = false,
            )
        }
        emitEvent(UiEvent.Toast(message))
    }

    /**
     * Negative values clamp to zero, and the position is capped at the duration only when a
     * duration is known. For example, (12000, 10000) becomes 10000/10000, (-3, 10000) becomes
     * 0/10000, and (12000, -5) becomes 12000/0.
     */
    fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
        val normalizedDuration = durationMs.coerceAtLeast(0L)
        val normalizedPosition = positionMs.coerceAtLeast(0L).let { position ->
            if (normalizedDuration <= 0L) {
                position
            } else {
                position.coerceIn(0L, normalizedDuration)
            }
        }
        setState {
            it.copy(
                // A progress tick after a seek means the awaited frame has arrived and playback runs.
                isPlaying = if (it.isAwaitingSeekFrame) true else it.isPlaying,
                isAwaitingSeekFrame = false,
                isSeeking = false,
                positionMs = normalizedPosition,
                durationMs = normalizedDuration,
            )
        }
    }

    /**
     * When the duration is known, the position snaps to the end so the progress shows as complete.
     * For example, a position of 9800 with a duration of 10000 becomes 10000. With no duration,
     * the last position is kept.
     */
    fun onPlaybackEnded() {
        setState {
            val normalizedDuration = it.durationMs.coerceAtLeast(0L)
            it.copy(
                isPlaying = false,
                isAwaitingSeekFrame = false,
                shouldResumeOnStart = false,
                isResumingPlayback = false,
                isSeeking = false,
                shouldResumeWhenStarted = false,
                positionMs = if (normalizedDuration > 0L) normalizedDuration else it.positionMs,
                durationMs = normalizedDuration,
            )
        }
    }

    /**
     * Reads `isPlaying` only. While waiting for a seek frame, `isPlaying` is false, so a toggle
     * asks the controller to play.
     */
    fun togglePlayPause() {
        val shouldPlay = !uiState.value.isPlaying
        changePlaybackState(shouldPlay)
    }

    /**
     * Acts only while a play/pause or seek call is in flight (`isResumingPlayback`). At any other
     * time the state is returned unchanged.
     */
    fun onPlaybackResumedFromBackground() {
        setState {
            if (!it.isResumingPlayback) {
                return@setState it
            }
            it.copy(
                isPlaying = true,
                isAwaitingSeekFrame = false,
                isResumingPlayback = false,
            )
        }
    }

    /**
     * Changes state only and does not call the controller. Loading counts as active so that a
     * connection finishing in the background stays paused when its first frame arrives. Error
     * states are never marked for resume.
     */
    fun pauseForBackground() {
        val state = uiState.value
        if (state.isError) {
            logger.i(TAG, "background.pause.skip reason=error")
            return
        }
        val shouldPause = state.isPlaying ||
            state.isAwaitingSeekFrame ||
            state.isResumingPlayback ||
            state.isLoading
        if (!shouldPause) {
            logger.i(
                TAG,
                "background.pause.skip reason=notActive " +
                    "isPlaying=${state.isPlaying} awaitingSeekFrame=${state.isAwaitingSeekFrame} " +
                    "isResuming=${state.isResumingPlayback} isLoading=${state.isLoading}",
            )
            return
        }
        logger.i(
            TAG,
            "background.pause.request " +
                "isPlaying=${state.isPlaying} awaitingSeekFrame=${state.isAwaitingSeekFrame} " +
                "isResuming=${state.isResumingPlayback} isLoading=${state.isLoading}",
        )
        setState {
            it.copy(
                isPlaying = false,
                isAwaitingSeekFrame = false,
                shouldResumeOnStart = true,
                isResumingPlayback = false,
                isSeeking = false,
                shouldResumeWhenStarted = false,
            )
        }
    }

    /**
     * Second step of the background resume. It requires the pause marker from `pauseForBackground`
     * and a settled, non-error state, and setting the flag twice is skipped.
     */
    fun markStartedForBackgroundResume() {
        val state = uiState.value
        if (!state.shouldResumeOnStart || state.isLoading || state.isError) {
            logger.d(
                TAG,
                "foreground.markResume.skip shouldResume=${state.shouldResumeOnStart} " +
                    "isLoading=${state.isLoading} isError=${state.isError}",
            )
            return
        }
        if (state.shouldResumeWhenStarted) {
            logger.d(TAG, "foreground.markResume.skip reason=alreadyMarked")
            return
        }
        logger.i(TAG, "foreground.markResume.set")
        setState {
            it.copy(shouldResumeWhenStarted = true)
        }
    }

    /**
     * With `expectFrameBeforePlaying`, a successful resume waits for a frame rather than claiming
     * to play. The next progress tick then sets `isPlaying`.
     */
    fun resumeAfterBackground() {
        val state = uiState.value
        if (!state.shouldResumeOnStart || !state.shouldResumeWhenStarted) {
            logger.i(
                TAG,
                "foreground.resume.skip shouldResume=${state.shouldResumeOnStart} " +
                    "shouldResumeWhenStarted=${state.shouldResumeWhenStarted}",
            )
            return
        }
        logger.i(TAG, "foreground.resume.request")
        changePlaybackState(targetPlaying = true, expectFrameBeforePlaying = true)
    }

    /**
     * Reads state inside the single-flight block, so it sees the latest flags rather than those at
     * the time of the call.
     */
    private fun changePlaybackState(targetPlaying: Boolean, expectFrameBeforePlaying: Boolean = false) {
        launchSingleFlight(viewModelScope, playbackToggleAction) {
            val state = uiState.value
            if (state.isError) {
                logger.i(TAG, "playback.state.skip targetPlaying=$targetPlaying reason=error")
                return@launchSingleFlight
            }
            // While loading, the only action taken is pausing the controller when the user pauses
            // a connection marked for background resume. Every loading case then returns without
            // changing `isPlaying`.
            if (state.isLoading) {
                if (!targetPlaying && state.shouldResumeOnStart) {
                    logger.i(TAG, "playback.state.pauseWhileLoading")
                    controller.pausePlayback().toAppResult()
                    setState {
                        it.copy(
                            isAwaitingSeekFrame = false,
                            isResumingPlayback = false,
                            isSeeking = false,
                        )
                    }
                }
                logger.i(TAG, "playback.state.skip targetPlaying=$targetPlaying reason=loading")
                return@launchSingleFlight
            }
            // Skips requests that match the current state, except a pause while waiting for a seek
            // frame. For example, `isPlaying` false, awaiting true and target false gives `(true
            // && false)`, which is false, so the pause still reaches the controller.
            if (state.isPlaying == targetPlaying && (!state.isAwaitingSeekFrame || targetPlaying)) {
                logger.i(TAG, "playback.state.skip targetPlaying=$targetPlaying reason=alreadyInState")
                return@launchSingleFlight
            }
            logger.i(
                TAG,
                "playback.state.change.begin targetPlaying=$targetPlaying " +
                    "isPlaying=${state.isPlaying} awaitingSeekFrame=${state.isAwaitingSeekFrame}",
            )
            // Marks the call as in flight. `onPlaybackResumedFromBackground` relies on this flag
            // to finish a resume.
            setState {
                it.copy(
                    isResumingPlayback = true,
                )
            }
            val result = when (targetPlaying) {
                true -> controller.resumePlayback()
                false -> controller.pausePlayback()
            }.toAppResult()

            when (result) {
                is AppResult.Error -> {
                    logger.w(TAG, "playback.state.change.failed targetPlaying=$targetPlaying")
                    setState {
                        it.copy(
                            isAwaitingSeekFrame = false,
                            shouldResumeOnStart = false,
                            isResumingPlayback = false,
                            isSeeking = false,
                            shouldResumeWhenStarted = false,
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
                is AppResult.Success -> {
                    logger.i(TAG, "playback.state.change.complete targetPlaying=$targetPlaying")
                    val positionMs = uiState.value.positionMs
                    // For example, a foreground resume (true, true) gives `isPlaying` false and
                    // `isAwaitingSeekFrame` true, while a plain toggle to play (true, false) gives
                    // `isPlaying` true.
                    val shouldAwaitFrame = targetPlaying && expectFrameBeforePlaying
                    setState {
                        it.copy(
                            isPlaying = if (shouldAwaitFrame) false else targetPlaying,
                            isAwaitingSeekFrame = shouldAwaitFrame,
                            shouldResumeOnStart = if (targetPlaying) false else it.shouldResumeOnStart,
                            isResumingPlayback = false,
                            isSeeking = false,
                            shouldResumeWhenStarted = if (targetPlaying) false else it.shouldResumeWhenStarted,
                            positionMs = positionMs,
                        )
                    }
                }
            }
        }
    }

    /**
     * Clamps the target into the known duration. For example, a duration of 60000 turns 75000 into
     * 60000, and with no duration -100 becomes 0. A successful seek shows the target position with
     * `isSeeking` true and `isPlaying` false. Because `isAwaitingSeekFrame` is false afterwards,
     * the next progress tick clears `isSeeking` without setting `isPlaying`.
     */
    fun seekTo(positionMs: Long) {
        launchCatching {
            val durationMs = uiState.value.durationMs
            val targetPosition = if (durationMs > 0L) {
                positionMs.coerceIn(0L, durationMs)
            } else {
                positionMs.coerceAtLeast(0L)
            }
            setState {
                it.copy(isResumingPlayback = true)
            }
            // `isResumingPlayback` is set beforehand, so a background-resume callback arriving
            // during the seek can mark playback as running.
            val result = controller.seekPlayback(targetPosition).toAppResult()
            when (result) {
                is AppResult.Error -> {
                    setState {
                        it.copy(
                            isAwaitingSeekFrame = false,
                            isResumingPlayback = false,
                            isSeeking = false,
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
                is AppResult.Success -> {
                    setState {
                        it.copy(
                            isPlaying = false,
                            isAwaitingSeekFrame = false,
                            shouldResumeOnStart = false,
                            isResumingPlayback = false,
                            isSeeking = true,
                            shouldResumeWhenStarted = false,
                            positionMs = targetPosition,
                        )
                    }
                }
            }
        }
    }

    /**
     * Success leaves `isLoading` true. Loading ends only when playback reports its first frame or
     * an error.
     */
    private fun loadDeviceDetail() {
        launchCatching {
            setState {
                it.copy(isLoading = true, isError = false, errorMessage = null)
            }
            when (val result = repository.loadDeviceDetail(deviceId)) {
                is AppResult.Error -> {
                    _playbackConfig.value = null
                    setState {
                        it.copy(
                            isLoading = false,
                            isError = true,
                            errorMessage = result.message,
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
                is AppResult.Success -> {
                    // Playback always starts from position 0, and the device password comes from
                    // the loaded detail.
                    _playbackConfig.value = PlaybackFileConfig(
                        virtualDeviceId = deviceId,
                        password = result.data.password,
                        remotePath = remotePath,
                        startPos = 0L,
                    )
                    setState {
                        it.copy(isLoading = true, isError = false, errorMessage = null)
                    }
                }
            }
        }
    }

    /**
     * Ignores `modelClass` and always builds this ViewModel, so the unchecked cast holds only when
     * this type is the one requested.
     */
    class Factory(
        private val deviceId: String,
        private val remotePath: String,
        private val fileName: String,
        private val repository: DeviceRepository,
        private val controller: LivePreviewController,
        private val logger: Logger,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DeviceFilePlaybackViewModel(deviceId, remotePath, fileName, repository, controller, logger) as T
        }
    }

    private companion object {
        /**
         * Log tag shared by every log line in this class.
         */
        private const val TAG = "DeviceFilePlaybackVM"
    }
}
