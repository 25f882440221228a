/*
 * Handles the user and lifecycle events of a cloud playback route: ending or cancelling a timeline
 * scrub, picking a day, refreshing, retrying, Android pause and resume, and the creation of the
 * preview view. Every function takes the route's Compose state holders as parameters and does
 * nothing when guard.isActive() is false. Finishing a scrub, picking a day, refreshing, and
 * retrying without a target all tear playback down through stopInlinePlayback before they hand a
 * new position, day, refresh or reload to the view model. ON_PAUSE sets pausedForBackground only
 * when it actually pauses the controller. ON_RESUME reads that flag to choose between recreating
 * the preview host and resuming it. onPreviewCreated then binds the new view to a YuvRenderTarget
 * and starts any pending play request.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.dialog.showWithLookCamButtonColors
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Ends a scrub at the given position and schedules playback there. Scrub state is cleared first,
 * then current playback is stopped. The view model, the shown time and the pending timeline
 * playback are then all moved to position, in that order.
 */
internal fun finishPlaybackScrub(
    guard: CloudPlaybackRouteRunGuard,
    model: CloudPlaybackViewModel,
    isScrubbing: MutableState<Boolean>,
    scrubLabel: MutableState<String?>,
    scrubSubLabel: MutableState<String?>,
    controller: CloudEncryptedPlaybackController,
    playRequestId: AtomicLong,
    route: CloudPlaybackRoute,
    isPrepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    activePlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingPlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pausedForBackground: MutableState<Boolean>,
    hasFirstFrame: MutableState<Boolean>,
    previewHostKey: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    playbackJob: MutableState<Job?>,
    pendingTimelineJob: MutableState<Job?>,
    pendingTimelinePosition: MutableState<CloudPlaybackTimelinePosition?>,
    timelinePlaybackPending: MutableState<Boolean>,
    progressJob: MutableState<Job?>,
    chromeHideJob: MutableState<Job?>,
    scrubTimeHideJob: MutableState<Job?>,
    isRecording: MutableState<Boolean>,
    recordingStartedAt: MutableLongState,
    isMuted: MutableState<Boolean>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    deviceId: String,
    recordingJob: MutableState<Job?>,
    recordingMessage: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    playbackPosition: MutableState<CloudPlaybackTimelinePosition?>,
    isFullscreen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    playbackRetryCount: MutableIntState,
    scope: CoroutineScope,
    isTimelineDragging: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
    resources: Resources,
    scrubTimeText: MutableState<String>,
    timelineView: MutableState<CloudPlaybackTimelineView?>,
    position: CloudPlaybackTimelinePosition
) {
    // A route that is no longer active leaves every state holder untouched, so a late scrub
    // callback cannot restart playback.
    if (!guard.isActive()) {
        return
    }
    // isScrubbing is cleared before stopInlinePlayback and showScrubTime read it. showScrubTime
    // passes this flag to the timeline presentation unless the timeline is still being dragged.
    isScrubbing.value = false
    scrubLabel.value = null
    scrubSubLabel.value = null
    stopInlinePlayback(
        guard, controller, playRequestId, route, isPrepared, isPlaying, isCompleted, isBuffering,
        activePlayRequest, pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey,
        previewView, renderTarget, playbackJob, pendingTimelineJob, pendingTimelinePosition,
        timelinePlaybackPending, progressJob, chromeHideJob, scrubTimeHideJob, isRecording,
        recordingStartedAt, isMuted, repository, store, deviceId, recordingJob, recordingMessage,
        chromeState, playbackPosition, isFullscreen, errorMessage, playbackRetryCount, scope,
        isScrubbing, isTimelineDragging, uiState, resources, scrubTimeText, true
    )
    // The view model receives the new position only after the old playback has been stopped by the
    // call above.
    model.syncPlaybackTimelinePosition(position)
    // Passing false leaves the selected-time argument null, so the time appears only as scrub
    // text. hideScrubTimeDelayed then schedules its removal through scrubTimeHideJob.
    showScrubTime(guard, resources, chromeState, isScrubbing, uiState, isPlaying, scrubTimeText, timelineView, isTimelineDragging, position, false)
    hideScrubTimeDelayed(scope, scrubTimeHideJob, chromeState)
    // The job, position and pending flag stored here are the same three states that
    // cancelPlaybackScrub clears through cancelPendingTimelinePlayback.
    scheduleTimelinePlayback(
        guard,
        scope,
        pendingTimelineJob,
        pendingTimelinePosition,
        timelinePlaybackPending,
        model,
        uiState,
        position
    )
}

// Shows the scrubbed time on the timeline and chrome, and keeps the player controls visible. The
// time is clamped to 0..86400, so the end of the day is a valid position.
internal fun showScrubTime(
    guard: CloudPlaybackRouteRunGuard,
    resources: Resources,
    chromeState: MutableState<CloudPlaybackChromeState>,
    isScrubbing: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
    isPlaying: MutableState<Boolean>,
    scrubTimeText: MutableState<String>,
    timelineView: MutableState<CloudPlaybackTimelineView?>,
    isTimelineDragging: MutableState<Boolean>,
    position: CloudPlaybackTimelinePosition,
    showSelectedTime: Boolean,
) {
    if (!guard.isActive()) return
    // The second is clamped before formatting, so 90000 shows as 86400 and -5 shows as 0. The
    // timeline view, the text and the presentation all receive the same clamped value.
    val clampedSecond = position.second.coerceIn(0, 86400)
    val clampedText = formatSecondOfDay(clampedSecond)
    scrubTimeText.value = clampedText
    // While a drag is under way the dragging flag is passed instead of isScrubbing. The scale
    // argument is a new state made for this call only, holding the current timeline scale name, so
    // it is not linked to chromeState.
    applyTimelinePresentation(
        resources,
        chromeState,
        if (isTimelineDragging.value) isTimelineDragging else isScrubbing,
        uiState,
        isPlaying,
        mutableStateOf(readChromeState(chromeState).timelineScale.name),
        position.day,
        clampedSecond,
        clampedText,
        null,
        if (showSelectedTime) clampedText else null,
    )
    // If timelineViewOf returns null, no view cursor is moved, but the text and the control
    // visibility are still updated.
    timelineViewOf(timelineView)?.setCurrentSecond(clampedSecond)
    updateChrome(chromeState) { it.copy(playerControlsVisible = true) }
}

/**
 * Drops a scrub without seeking. It cancels any timeline playback that finishPlaybackScrub
 * scheduled, clears the scrub labels and hides the scrub time. It never calls stopInlinePlayback
 * and never touches the view model, so the current playback state and position are left as they
 * were.
 */
internal fun cancelPlaybackScrub(
    guard: CloudPlaybackRouteRunGuard,
    pendingTimelineJob: MutableState<Job?>,
    pendingTimelinePosition: MutableState<CloudPlaybackTimelinePosition?>,
    timelinePlaybackPending: MutableState<Boolean>,
    isScrubbing: MutableState<Boolean>,
    scrubLabel: MutableState<String?>,
    scrubSubLabel: MutableState<String?>,
    chromeState: MutableState<CloudPlaybackChromeState>
) {
    if (!guard.isActive()) {
        return
    }
    cancelPendingTimelinePlayback(
        pendingTimelineJob,
        pendingTimelinePosition,
        timelinePlaybackPending
    )
    isScrubbing.value = false
    scrubLabel.value = null
    scrubSubLabel.value = null
    hideScrubTime(chromeState)
}

/**
 * 显示 DatePicker，保证只显示一次
 */
private fun showDatePickerOnce(
    guard: CloudPlaybackRouteRunGuard,
    selectingDate: SingleFlightAction,
    context: Context,
    model: CloudPlaybackViewModel,
    controller: CloudEncryptedPlaybackController,
    playRequestId: AtomicLong,
    route: CloudPlaybackRoute,
    isPrepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    activePlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingPlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pausedForBackground: MutableState<Boolean>,
    hasFirstFrame: MutableState<Boolean>,
    previewHostKey: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    playbackJob: MutableState<Job?>,
    pendingTimelineJob: MutableState<Job?>,
    pendingTimelinePosition: MutableState<CloudPlaybackTimelinePosition?>,
    timelinePlaybackPending: MutableState<Boolean>,
    progressJob: MutableState<Job?>,
    chromeHideJob: MutableState<Job?>,
    scrubTimeHideJob: MutableState<Job?>,
    isRecording: MutableState<Boolean>,
    recordingStartedAt: MutableLongState,
    isMuted: MutableState<Boolean>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    deviceId: String,
    recordingJob: MutableState<Job?>,
    recordingMessage: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    playbackPosition: MutableState<CloudPlaybackTimelinePosition?>,
    isFullscreen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    playbackRetryCount: MutableIntState,
    scope: CoroutineScope,
    isScrubbing: MutableState<Boolean>,
    isTimelineDragging: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
    resources: Resources,
    scrubTimeText: MutableState<String>,
    dateState: MutableState<DatePickerDialog?>,
    selectedDay: String
) {
    // The guard is checked before tryAcquire, so an inactive route never takes the single-flight
    // slot. Once acquired, the slot is held until the dialog's dismiss listener releases it, and a
    // second tap meanwhile returns here.
    if (!guard.isActive() || !selectingDate.tryAcquire()) {
        return
    }
    // The picker opens on the current date unless selectedDay parses below.
    val runtime = Calendar.getInstance()
    try {
        // Fields are cut by fixed offsets: characters 0-3 are the year, 5-6 the month and 8-9 the
        // day. One is subtracted from the month because Calendar months start at zero, so "03"
        // becomes 2. Strings shorter than ten characters skip parsing, and non-numeric parts throw
        // and fall to the catch.
        if (selectedDay.length >= "yyyy-MM-dd".length) {
            val year = selectedDay.substring(0, 4).toInt()
            val month = selectedDay.substring(5, 7).toInt() - 1
            val day = selectedDay.substring(8, 10).toInt()
            runtime.set(Calendar.YEAR, year)
            runtime.set(Calendar.MONTH, month)
            runtime.set(Calendar.DAY_OF_MONTH, day)
        }
    } catch (_: Throwable) {
        // 日期无法解析时保持当天
    }
    // The set-date callback stops playback before it changes the day. It then turns the zero-based
    // month back into one-based form, so 2 becomes "03". Locale.US keeps the digits ASCII on any
    // device locale, and the date is zero-padded to the same yyyy-MM-dd layout that is parsed
    // above.
    val picker = DatePickerDialog(
        context,
        { _, year, month, day ->
            stopInlinePlayback(
                guard, controller, playRequestId, route, isPrepared, isPlaying, isCompleted, isBuffering,
                activePlayRequest, pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey,
                previewView, renderTarget, playbackJob, pendingTimelineJob, pendingTimelinePosition,
                timelinePlaybackPending, progressJob, chromeHideJob, scrubTimeHideJob, isRecording,
                recordingStartedAt, isMuted, repository, store, deviceId, recordingJob, recordingMessage,
                chromeState, playbackPosition, isFullscreen, errorMessage, playbackRetryCount, scope,
                isScrubbing, isTimelineDragging, uiState, resources, scrubTimeText, true
            )
            val date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
            model.selectDay(date)
        },
        runtime.get(Calendar.YEAR),
        runtime.get(Calendar.MONTH),
        runtime.get(Calendar.DAY_OF_MONTH)
    )
    // DatePickerDialog also dismisses after a date is set, so this listener runs on both selection
    // and cancellation. It clears the stored dialog and frees the single-flight slot for the next
    // open.
    picker.setOnDismissListener {
        dateState.value = null
        selectingDate.release()
    }
    picker.showWithLookCamButtonColors()
    // The dialog is stored only after it is shown. It stays here until the dismiss listener clears
    // it.
    dateState.value = picker
}

// 生命周期回调：恢复时重建或恢复预览，暂停时停止录像并暂停播放
private fun onLifecycleEvent(
    guard: CloudPlaybackRouteRunGuard,
    configuration: Configuration,
    controller: CloudEncryptedPlaybackController,
    isLifecycleResumed: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    isPrepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    activePlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingPlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pausedForBackground: MutableState<Boolean>,
    hasFirstFrame: MutableState<Boolean>,
    previewHostKey: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    fullscreenController: PlaybackFullscreenOrientationController,
    previewRecreatePending: MutableState<Boolean>,
    isPreviewHostPaused: MutableState<Boolean>,
    ref: Ref.ObjectRef<(CloudPlaybackPlayRequest) -> Unit>,
    resumePositionMs: MutableLongState,
    resumeRequested: MutableState<Boolean>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    showPlayOverlay: MutableState<Boolean>,
    chromeHideJob: MutableState<Job?>,
    playRequestId: AtomicLong,
    scope: CoroutineScope,
    playbackRetryCount: MutableIntState,
    resumeWatchdogJob: MutableState<Job?>,
    isFullscreen: MutableState<Boolean>,
    model: CloudPlaybackViewModel,
    progressJob: MutableState<Job?>,
    playbackJob: MutableState<Job?>,
    uiState: State<CloudPlaybackUiState>,
    isMuted: MutableState<Boolean>,
    pendingTimelineJob: MutableState<Job?>,
    pendingTimelinePosition: MutableState<CloudPlaybackTimelinePosition?>,
    timelinePlaybackPending: MutableState<Boolean>,
    scrubTimeHideJob: MutableState<Job?>,
    resumeWatchdogStartedAt: MutableLongState,
    isRecording: MutableState<Boolean>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    deviceId: String,
    recordingJob: MutableState<Job?>,
    recordingMessage: MutableState<String>,
    errorMessage: MutableState<String?>,
    isScrubbing: MutableState<Boolean>,
    resources: Resources,
    scrubTimeText: MutableState<String>,
    context: Context,
    timelineView: MutableState<CloudPlaybackTimelineView?>,
    backgroundStopRecordingJob: MutableState<Job?>,
    event: Lifecycle.Event
) {
    // Only ON_RESUME and ON_PAUSE change anything. Each of the two branches rechecks the guard on
    // its own.
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            if (!guard.isActive()) {
                return
            }
            // This flag is read by startPendingInlinePlaybackIfNeeded and by onPreviewCreated to
            // decide whether a preview may be resumed and whether a pending request may be
            // started.
            isLifecycleResumed.value = true
            logRouteEvent(
                route, guard, isPrepared, isPlaying, isCompleted, isBuffering, activePlayRequest,
                pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey, previewView,
                renderTarget, "lifecycle.resume", "orientation=${configuration.orientation}"
            )
            syncFullscreenForOrientation(fullscreenController, configuration.orientation)
            // A prepared, unfinished playback that was paused for background gets a fresh preview
            // host instead of the old one. previewRecreatePending is set before
            // recreatePreviewHost, so onPreviewCreated sees it and does not resume the new host on
            // its own.
            if (pausedForBackground.value && isPrepared.value && !isCompleted.value) {
                previewRecreatePending.value = true
                recreatePreviewHost(
                    previewHostKey, previewView, renderTarget, hasFirstFrame, isPreviewHostPaused, route, guard,
                    isPrepared, isPlaying, isCompleted, isBuffering, activePlayRequest, pendingPlayRequest,
                    pausedForBackground, "background.resume"
                )
            } else {
                // Otherwise the existing host is resumed and any queued play request is offered a
                // start.
                resumePreviewHost(
                    previewView, route, guard, isPrepared, isPlaying, isCompleted, isBuffering, activePlayRequest,
                    pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey, renderTarget,
                    isPreviewHostPaused, "lifecycle.onResume"
                )
                startPendingInlinePlaybackIfNeeded(
                    guard, ref, pendingPlayRequest, renderTarget, route, isPrepared, isPlaying, isCompleted,
                    isBuffering, activePlayRequest, pausedForBackground, hasFirstFrame, previewHostKey, previewView,
                    isLifecycleResumed, "lifecycle.onResume"
                )
                // Reaching this point with pausedForBackground still true means playback was not
                // prepared or was completed. The decision to continue is left to
                // resumePlaybackAfterBackgroundIfReady.
                if (pausedForBackground.value) {
                    resumePlaybackAfterBackgroundIfReady(
                        controller, pausedForBackground, previewRecreatePending, isPrepared, isCompleted, route,
                        guard, isPlaying, isBuffering, activePlayRequest, pendingPlayRequest, hasFirstFrame,
                        previewHostKey, previewView, renderTarget, resumePositionMs, resumeRequested, chromeState,
                        showPlayOverlay, chromeHideJob, playRequestId, scope, playbackRetryCount, resumeWatchdogJob,
                        errorMessage, model, isScrubbing, timelineView, uiState, playbackJob, pendingTimelineJob,
                        pendingTimelinePosition, timelinePlaybackPending, progressJob, resumeWatchdogStartedAt,
                        isMuted, repository, store, deviceId, recordingJob, recordingMessage, pendingTimelinePosition,
                        isFullscreen, resources, scrubTimeText, "background"
                    )
                } else {
                    // No background pause is pending, so any earlier recreate request is dropped.
                    previewRecreatePending.value = false
                }
            }
        }

        Lifecycle.Event.ON_PAUSE -> {
            if (!guard.isActive()) {
                return
            }
            // Both flags are cleared first. A preview created while the route is paused then
            // neither resumes its host nor counts as an awaited recreate.
            isLifecycleResumed.value = false
            previewRecreatePending.value = false
            logRouteEvent(
                route, guard, isPrepared, isPlaying, isCompleted, isBuffering, activePlayRequest,
                pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey, previewView,
                renderTarget, "lifecycle.pause", "orientation=${configuration.orientation}"
            )
            // The resume watchdog is cancelled before any pause so that it cannot act on a
            // backgrounded route.
            cancelPlaybackResumeWatchdog(resumeWatchdogJob)
            stopRecordingForBackgroundIfNeeded(
                guard, scope, isRecording, route, isPrepared, isPlaying, isCompleted, isBuffering,
                activePlayRequest, pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey,
                previewView, renderTarget, backgroundStopRecordingJob, controller, resources, context, repository, store, deviceId,
                recordingJob, recordingMessage, chromeState
            )
            // Playback is paused if it is prepared and either playing or waiting on a resume. For
            // example, prepared with isPlaying false but resumeRequested true still pauses.
            // Setting pausedForBackground is what makes the next ON_RESUME recreate or resume
            // playback.
            if (isPrepared.value && (isPlaying.value || resumeRequested.value)) {
                logRouteEvent(
                    route, guard, isPrepared, isPlaying, isCompleted, isBuffering, activePlayRequest,
                    pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey, previewView,
                    renderTarget, "play.pause.request", "source=background"
                )
                controller.pause()
                // The resume request and the watchdog start time are reset, so a resume that was
                // in flight is not picked up later.
                resumeRequested.value = false
                resumeWatchdogStartedAt.longValue = 0L
                pausedForBackground.value = true
                renderPlayState(
                    isPlaying, chromeState, scope, chromeHideJob, isPrepared, isCompleted, isBuffering, route,
                    guard, isBuffering, activePlayRequest, pendingPlayRequest, pausedForBackground, hasFirstFrame,
                    previewHostKey, previewView, renderTarget, showPlayOverlay, false
                )
            } else {
                // Nothing was playing, so pausedForBackground is cleared and the next ON_RESUME
                // does not try a background resume. The log records the prepared and playing flags
                // that led to the skip.
                resumeRequested.value = false
                resumeWatchdogStartedAt.longValue = 0L
                pausedForBackground.value = false
                logRouteEvent(
                    route, guard, isPrepared, isPlaying, isCompleted, isBuffering, activePlayRequest,
                    pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey, previewView,
                    renderTarget, "play.pause.skip",
                    "source=background prepared=${isPrepared.value} playing=${isPlaying.value}"
                )
            }
            // The preview host is paused in both branches, whether or not the controller was
            // paused.
            pausePreviewHost(
                isPreviewHostPaused, route, guard, isPrepared, isPlaying, isCompleted, isBuffering,
                activePlayRequest, pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey,
                previewView, renderTarget, "lifecycle.onPause"
            )
        }

        else -> {
        }
    }
}

// 刷新：停止当前播放后重新加载
internal fun refreshPlayback(
    guard: CloudPlaybackRouteRunGuard,
    model: CloudPlaybackViewModel,
    controller: CloudEncryptedPlaybackController,
    playRequestId: AtomicLong,
    route: CloudPlaybackRoute,
    isPrepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    activePlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingPlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pausedForBackground: MutableState<Boolean>,
    hasFirstFrame: MutableState<Boolean>,
    previewHostKey: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    playbackJob: MutableState<Job?>,
    pendingTimelineJob: MutableState<Job?>,
    pendingTimelinePosition: MutableState<CloudPlaybackTimelinePosition?>,
    timelinePlaybackPending: MutableState<Boolean>,
    progressJob: MutableState<Job?>,
    chromeHideJob: MutableState<Job?>,
    scrubTimeHideJob: MutableState<Job?>,
    isRecording: MutableState<Boolean>,
    recordingStartedAt: MutableLongState,
    isMuted: MutableState<Boolean>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    deviceId: String,
    recordingJob: MutableState<Job?>,
    recordingMessage: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    playbackPosition: MutableState<CloudPlaybackTimelinePosition?>,
    isFullscreen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    playbackRetryCount: MutableIntState,
    scope: CoroutineScope,
    isScrubbing: MutableState<Boolean>,
    isTimelineDragging: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
    resources: Resources,
    scrubTimeText: MutableState<String>
) {
    // Stopping comes before model.refresh(), so the old playback does not run while the view model
    // reloads.
    if (!guard.isActive()) {
        return
    }
    stopInlinePlayback(
        guard, controller, playRequestId, route, isPrepared, isPlaying, isCompleted, isBuffering,
        activePlayRequest, pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey,
        previewView, renderTarget, playbackJob, pendingTimelineJob, pendingTimelinePosition,
        timelinePlaybackPending, progressJob, chromeHideJob, scrubTimeHideJob, isRecording,
        recordingStartedAt, isMuted, repository, store, deviceId, recordingJob, recordingMessage,
        chromeState, playbackPosition, isFullscreen, errorMessage, playbackRetryCount, scope,
        isScrubbing, isTimelineDragging, uiState, resources, scrubTimeText, true
    )
    model.refresh()
}

// 重试：有播放目标时触发播放恢复，否则停止播放并重新加载
private fun retryPlayback(
    guard: CloudPlaybackRouteRunGuard,
    model: CloudPlaybackViewModel,
    activePlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    isPrepared: MutableState<Boolean>,
    isScrubbing: MutableState<Boolean>,
    timelineView: MutableState<CloudPlaybackTimelineView?>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    uiState: State<CloudPlaybackUiState>,
    controller: CloudEncryptedPlaybackController,
    playRequestId: AtomicLong,
    route: CloudPlaybackRoute,
    isPlaying: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    pendingPlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pausedForBackground: MutableState<Boolean>,
    hasFirstFrame: MutableState<Boolean>,
    previewHostKey: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    playbackJob: MutableState<Job?>,
    pendingTimelineJob: MutableState<Job?>,
    pendingTimelinePosition: MutableState<CloudPlaybackTimelinePosition?>,
    timelinePlaybackPending: MutableState<Boolean>,
    progressJob: MutableState<Job?>,
    chromeHideJob: MutableState<Job?>,
    scrubTimeHideJob: MutableState<Job?>,
    isRecording: MutableState<Boolean>,
    recordingStartedAt: MutableLongState,
    isMuted: MutableState<Boolean>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    deviceId: String,
    recordingJob: MutableState<Job?>,
    recordingMessage: MutableState<String>,
    playbackPosition: MutableState<CloudPlaybackTimelinePosition?>,
    isFullscreen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    playbackRetryCount: MutableIntState,
    scope: CoroutineScope,
    isTimelineDragging: MutableState<Boolean>,
    resources: Resources,
    scrubTimeText: MutableState<String>
) {
    // An inactive route ignores the retry.
    if (!guard.isActive()) {
        return
    }
    // When a playback target can be found from the active request, the preparation state, the
    // scrub state, the timeline view, the chrome and the UI state, recovery is attempted in place
    // with source "ui.retry" and without stopping first. Otherwise everything is torn down and
    // model.reload() is used. This is a different view model call from the one in refreshPlayback.
    if (hasPlaybackTarget(activePlayRequest, isPrepared, isScrubbing, timelineView, chromeState, uiState)) {
        triggerPlaybackRecovery(
            guard, model, activePlayRequest, isPrepared, isScrubbing, timelineView, chromeState, uiState,
            controller, playRequestId, route, isPlaying, isCompleted, isBuffering, pendingPlayRequest,
            pausedForBackground, hasFirstFrame, previewHostKey, previewView, renderTarget, playbackJob,
            pendingTimelineJob, pendingTimelinePosition, timelinePlaybackPending, progressJob, chromeHideJob,
            scrubTimeHideJob, isRecording, recordingStartedAt, isMuted, repository, store, deviceId,
            recordingJob, recordingMessage, playbackPosition, isFullscreen, errorMessage, playbackRetryCount,
            scope, isTimelineDragging, resources, scrubTimeText, "ui.retry"
        )
    } else {
        stopInlinePlayback(
            guard, controller, playRequestId, route, isPrepared, isPlaying, isCompleted, isBuffering,
            activePlayRequest, pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey,
            previewView, renderTarget, playbackJob, pendingTimelineJob, pendingTimelinePosition,
            timelinePlaybackPending, progressJob, chromeHideJob, scrubTimeHideJob, isRecording,
            recordingStartedAt, isMuted, repository, store, deviceId, recordingJob, recordingMessage,
            chromeState, playbackPosition, isFullscreen, errorMessage, playbackRetryCount, scope,
            isScrubbing, isTimelineDragging, uiState, resources, scrubTimeText, true
        )
        model.reload()
    }
}

// 预览视图创建后：绑定视图与渲染目标，必要时恢复预览并开始待播放的请求
private fun onPreviewCreated(
    guard: CloudPlaybackRouteRunGuard,
    previewView: MutableState<DisplayManagerView?>,
    hasFirstFrame: MutableState<Boolean>,
    isPreviewHostPaused: MutableState<Boolean>,
    renderTarget: MutableState<YuvRenderTarget?>,
    route: CloudPlaybackRoute,
    isPrepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    activePlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingPlayRequest: MutableState<CloudPlaybackPlayRequest?>,
    pausedForBackground: MutableState<Boolean>,
    previewHostKey: MutableIntState,
    isLifecycleResumed: MutableState<Boolean>,
    previewRecreatePending: MutableState<Boolean>,
    ref: Ref.ObjectRef<(CloudPlaybackPlayRequest) -> Unit>,
    view: DisplayManagerView
) {
    // A view created after the route ends is not bound at all.
    if (!guard.isActive()) return

    // A new view has not shown a frame yet, so hasFirstFrame is reset. The view also starts
    // unpaused.
    previewView.value = view
    hasFirstFrame.value = false
    isPreviewHostPaused.value = false
    // 单画面独占显示，开启手势与屏幕常亮
    view.setDisplayNum(1)
    view.setLayout(1)
    view.setExclusive(true)
    view.setVideoGestureEnabled(true)
    view.setTouchHandlingEnabled(true)
    view.setFocusable(false)
    view.setFocusableInTouchMode(false)
    view.setKeepScreenOn(true)

    // The render target reads previewView at each frame instead of capturing view. Frames
    // therefore go to whichever view is current when they arrive.
    renderTarget.value = YuvRenderTarget { frame, width, height ->
        renderPreviewFrame(previewView, frame, width, height)
    }
    // The log tags the view and the new render target by identity, so a recreated host can be told
    // apart from the old one.
    logRouteEvent(
        route,
        guard,
        isPrepared,
        isPlaying,
        isCompleted,
        isBuffering,
        activePlayRequest,
        pendingPlayRequest,
        pausedForBackground,
        hasFirstFrame,
        previewHostKey,
        previewView,
        renderTarget,
        "preview.created",
        "view=${identityTag(view)} target=${identityTag(renderTarget.value)}"
    )

    // The host is resumed here only when the route is resumed, not paused for background, and not
    // waiting on a recreate. In the recreate started from ON_RESUME, previewRecreatePending is
    // true, so this step is skipped and resuming is left to the background-resume path.
    if (isLifecycleResumed.value && !pausedForBackground.value && !previewRecreatePending.value) {
        resumePreviewHost(
            previewView, route, guard, isPrepared, isPlaying, isCompleted, isBuffering, activePlayRequest,
            pendingPlayRequest, pausedForBackground, hasFirstFrame, previewHostKey, renderTarget,
            isPreviewHostPaused, "preview.createdWhileResumed"
        )
    }
    // A pending play request is offered a start whether or not the host was resumed above. The
    // helper receives isLifecycleResumed and renderTarget to make its own decision.
    startPendingInlinePlaybackIfNeeded(
        guard, ref, pendingPlayRequest, renderTarget, route, isPrepared, isPlaying, isCompleted,
        isBuffering, activePlayRequest, pausedForBackground, hasFirstFrame, previewHostKey, previewView,
        isLifecycleResumed, "preview.created"
    )
}
