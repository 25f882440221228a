package com.pelvivio.look_cam.ui.cloud.playback

import android.os.SystemClock
import androidx.compose.runtime.Composable
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute

@Composable
private fun CloudPlaybackRouteEntry(
    route: CloudPlaybackRoute,
    onBack: () -> Unit,
    onOpenLive: () -> Unit,
) {
    fun render(uiState: CloudPlaybackUiState) {
        val timelineActive = !uiState.isLoading
        // The starting flag is cleared here only when there is no play request; otherwise it stays
        // as it was.
        if (uiState.isResolvingPlayback) {
            isPlaybackStarting = true
        } else if (playRequest == null) {
            isPlaybackStarting = false
        }
        timelineView?.let {
            // Segments are left alone while the user drags, so the timeline keeps the dragged
            // position.
            if (!it.isUserScrubbing() && !isTimelineUserScrubbing) {
                // With a play request, the selected second is not passed, so the current playback
                // position is not replaced by the view model's selection.
                if (playRequest != null) {
                    it.setSegments(uiState.segments)
                } else {
                    it.setSegments(uiState.segments, uiState.selectedSecond)
                }
            }
        }
        val displayDay = currentDisplayDay()
        val displaySecond = currentDisplaySecond()
        val displayAvailable = hasPlaybackTarget()
        // No message while loading, failing or resolving; the no-record message appears only when
        // nothing is requested and there are no segments.
        val errorMessage =
            if (uiState.isLoading || uiState.isError || uiState.isResolvingPlayback) {
                null
            } else if (playRequest == null && uiState.segments.isEmpty()) {
                UiText.Resource(R.string.cloud_no_record_data)
            } else if (playRequest == null) {
                chromeState.playerStatus
            } else {
                null
            }
        val displaySegments = visibleSegments()
        // 拖动中或仍有拖动时间文案时，时段条按拖动态展示。
        val showScrubTime = isTimelineUserScrubbing || !chromeState.scrubTimeText.isNullOrBlank()
        val timelinePresentation =
            buildCloudPlaybackTimelinePresentation(
                displayDay,
                displaySecond,
                displaySegments,
                resources,
                isPlaying,
                showScrubTime,
            )
        updateChrome {
            it.copy(
                timelinePresentation.dayText,
                timelinePresentation.selectedSecond,
                timelinePresentation.segmentSummaryText,
                isTimelineContentStale(displayDay),
                CloudPlaybackTimelineScale.fromName(timelineScaleName),
                !isFullscreen && !uiState.isLoading,
                timelineActive,
                timelineActive && displayAvailable,
                timelineActive && displayAvailable,
                isPlaying,
                isFullscreen,
                isMuted,
                isTimelineExpanded,
                toastMessage,
                areControlsVisible,
                isPlaybackStarting,
                errorMessage,
            )
        }
    }

    fun togglePlayerControlsVisibility() {
        // Tapping the player only toggles controls in fullscreen or during active playback, and
        // never while buffering or starting.
        if (!(isFullscreen || hasActivePlayback)) {
            return
        }
        if (isPlaybackBuffering || isPlaybackStarting) {
            return
        }
        val wasVisible = areControlsVisible
        val nextVisible = !wasVisible
        setPlayerControlsVisible(nextVisible)
        // Auto-hide runs only when controls are being shown during playback; hiding them cancels
        // any pending auto-hide.
        if (!wasVisible && isPlaying) {
            schedulePlayerControlsAutoHide()
        } else {
            cancelPlayerControlsAutoHide()
        }
        logRouteEvent("controls.toggle", "nextVisible=$nextVisible")
    }

    fun toggleInlinePlayback(showFeedback: Boolean = false) {
        if (!routeRunGuard.isActive) {
            return
        }
        if (backgroundResumeInFlight) {
            logRouteEvent("play.toggle.skip", "reason=background_resume_in_flight")
            return
        }
        if (hasActivePlayback && isPlaying) {
            // Pause taps are ignored until the guard time set by a background resume has passed.
            if (SystemClock.elapsedRealtime() < pauseClickGuardUntilElapsed) {
                logRouteEvent(
                    "play.toggle.skip",
                    "reason=background_resume_pause_guard until=$pauseClickGuardUntilElapsed",
                )
                return
            }
            logRouteEvent("play.pause.request", "source=ui")
            playbackController.pause()
            // Clearing the resume state keeps a later tap from being skipped or guarded by an
            // earlier background resume.
            backgroundResumeInFlight = false
            pauseClickGuardUntilElapsed = 0L
            isPlaybackResuming = false
            renderPlayState(false)
            if (showFeedback) {
                showPlayPauseFeedback(false)
            }
        } else if (hasActivePlayback && !isPlaybackBuffering) {
            logRouteEvent("play.resume.request", "source=ui")
            playbackController.resume()
            backgroundResumeInFlight = false
            pauseClickGuardUntilElapsed = 0L
            isPlaybackResuming = false
            renderPlayState(true)
            if (showFeedback) {
                showPlayPauseFeedback(true)
            }
        } else if (
            uiState.isResolvingPlayback ||
            pendingPlayRequest != null ||
            (playRequest != null && !hasActivePlayback && !isPlaybackBuffering)
        ) {
            logRouteEvent("play.request_from_ui.skip", "reason=start_in_flight")
        } else if (chromeState.playButtonEnabled) {
            logRouteEvent("play.request_from_ui")
            viewModel.playSelectedSecond()
            if (showFeedback) {
                showPlayPauseFeedback(true)
            }
        }
    }

    fun showScrubTime(
        position: CloudPlaybackTimelinePosition,
        showSelectedTime: Boolean,
    ) {
        if (!routeRunGuard.isActive) {
            return
        }
        // Clamps to 0..86400 inclusive, so the end of the day is a valid position; for example -5
        // becomes 0 and 90000 becomes 86400.
        val clampedSecond = position.second.coerceIn(0, 86400)
        val clampedText = formatSecondOfDay(clampedSecond)
        applyTimelinePresentation(
            position.day,
            clampedSecond,
            clampedText,
            null,
            if (showSelectedTime) clampedText else null,
        )
        timelineView?.setCurrentSecond(clampedSecond)
        setPlayerControlsVisible(true)
    }

    fun resolveOverviewScrubPosition(second: Int): CloudPlaybackTimelinePosition {
        return CloudPlaybackTimelinePosition(
            day = currentDisplayDay(),
            second = second,
        ).coerce()
    }

    fun beginPlaybackScrub(
        position: CloudPlaybackTimelinePosition,
        showSelectedTime: Boolean = false,
    ) {
        if (!routeRunGuard.isActive) {
            return
        }
        cancelPendingTimelinePlayback()
        // 开始拖动时段条时立即停止播放，再显示拖动时间。
        isTimelineUserScrubbing = true
        stopInlinePlayback(true)
        showScrubTime(position, showSelectedTime)
    }

    fun updatePlaybackScrub(
        position: CloudPlaybackTimelinePosition,
        previewDayChange: Boolean,
        showSelectedTime: Boolean = false,
    ) {
        if (!routeRunGuard.isActive) {
            return
        }
        // Each drag update cancels delayed timeline playback, so playback starts only after
        // dragging ends.
        cancelPendingTimelinePlayback()
        showScrubTime(position, showSelectedTime)
        if (previewDayChange) {
            previewTimelineDay(position)
        }
    }
}
