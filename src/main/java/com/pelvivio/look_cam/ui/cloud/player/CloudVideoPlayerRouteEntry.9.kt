/*
 * Event handlers and helpers for the cloud video player route. The handlers respond to surface
 * readiness, play and pause clicks, the fullscreen button and progress-bar dragging, and they read
 * and write the Compose state holders passed in by the caller. Play and pause both go through
 * togglePlayback and differ only in its last flag. Dragging is split into two steps:
 * onProgressDragged only updates the shown position, and onProgressDragFinished seeks and re-arms
 * auto-hide, with draggingState marking the drag between them. The helpers build the source lists,
 * compute a global timeline across several sources, and format positions as text.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.content.res.Configuration
import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * 当 Surface 刚创建或恢复可见时，补播仍 pending 的 SRC，并恢复画面渲染。
 * 若仍需恢复后台中断的播放，则继续恢复播放。
 */
internal fun onPreviewSurfaceChanged(
    runGuard: CloudVideoPlayerRouteRunGuard,
    surfaceReadyState: MutableState<Boolean>,
    previewStartedState: MutableState<Boolean>,
    previewHostAttachedState: MutableState<Boolean>,
    displayManagerViewState: MutableState<DisplayManagerView?>,
    autoStart: Boolean,
    pendingPlaybackRef: Ref.ObjectRef<(Boolean) -> Unit>,
    videoViewState: MutableState<Boolean>,
    currentPlaybackSrcState: MutableState<YuvRenderTarget?>,
    playbackStartedState: MutableState<VideoView?>,
    pendingResumePlaybackState: MutableState<Boolean>,
    playingState: MutableState<Boolean>,
    activityRef: Ref.ObjectRef<(Int) -> Unit>,
    configuration: Configuration,
    encryptedPlaybackController: CloudEncryptedPlaybackController,
    orientationControllerRef: Ref.ObjectRef<() -> Unit>,
    controlsVisibleState: MutableState<Boolean>,
    screenState: MutableState<Boolean>,
    autoHideJobState: MutableState<Boolean>,
    seekJobState: MutableState<Boolean>,
    lastPositionMsState: MutableLongState,
    tickJobState: MutableState<CloudVideoPlayerUiState>,
    retryJobState: MutableState<Boolean>,
    errorState: MutableState<Job?>,
    coroutineScope: CoroutineScope,
    activeSourceIndexState: MutableIntState,
    currentSourceIndexState: MutableIntState,
    sourceDurationsState: MutableState<Job?>,
    retryCountState: MutableIntState,
    renderTargetState: MutableState<Job?>,
    sourceUris: List<Uri>,
    resumeJobState: MutableState<Boolean>,
    eventsJobState: MutableState<List<Long>>,
    seekIndexState: MutableIntState,
    draggingState: MutableState<Boolean>,
    surfaceReady: Boolean,
) {
    // When the guard reports inactive, the callback returns before any state is written.
    if (!runGuard.isActive()) return
    // Readiness is recorded first because the helpers called below receive surfaceReadyState and
    // read the new value.
    surfaceReadyState.value = surfaceReady
    if (!surfaceReady) {
        // Once the surface is lost, the preview counts as not started, so the next ready callback
        // goes through the resume steps again.
        previewStartedState.value = false
        return
    }
    // The readiness flag is still stored when no host is attached; the resume steps run only when
    // both the surface is ready and the host is attached.
    if (!previewHostAttachedState.value) return
    // The preview host is resumed before any pending playback is started, so playback starts onto
    // an already resumed host.
    resumePreviewHost(displayManagerViewState, surfaceReadyState, previewStartedState, "preview.surfaceReady")
    maybeStartPendingPlayback(
        runGuard, autoStart, pendingPlaybackRef, videoViewState, currentPlaybackSrcState,
        surfaceReadyState, previewHostAttachedState, playbackStartedState
    )
    // Background resume runs only if a resume was flagged as pending or the player was still
    // marked as playing; otherwise a returning surface only restores the preview.
    if (pendingResumePlaybackState.value || playingState.value) {
        resumePlaybackAfterBackground(
            runGuard, activityRef, configuration, autoStart, encryptedPlaybackController, orientationControllerRef,
            playingState, surfaceReadyState, displayManagerViewState, pendingResumePlaybackState,
            previewStartedState, controlsVisibleState, screenState, autoHideJobState, seekJobState,
            lastPositionMsState, tickJobState, retryJobState, errorState, coroutineScope, activeSourceIndexState,
            currentSourceIndexState, sourceDurationsState, playbackStartedState, retryCountState, renderTargetState,
            sourceUris, resumeJobState, eventsJobState, seekIndexState, draggingState
        )
    }
}

/**
 * 将播放按钮的“正式播放/恢复播放”动作收口到统一入口。
 */
internal fun onPlayClick(
    runGuard: CloudVideoPlayerRouteRunGuard,
    autoStart: Boolean,
    encryptedPlaybackController: CloudEncryptedPlaybackController,
    pendingPlaybackRef: Ref.ObjectRef<(Boolean) -> Unit>,
    surfaceReadyState: MutableState<Boolean>,
    previewStartedState: MutableState<Boolean>,
    previewHostAttachedState: MutableState<Boolean>,
    seekPositionMsState: MutableLongState,
    displayManagerViewState: MutableState<Job?>,
    playingState: MutableState<Boolean>,
    screenState: MutableState<Job?>,
    controlsVisibleState: MutableState<Boolean>,
    autoHideJobState: MutableState<CloudVideoPlayerUiState>,
    coroutineScope: CoroutineScope,
    tickJobState: MutableState<Job?>,
    videoViewState: MutableState<Boolean>,
    pendingResumePlaybackState: MutableState<Boolean>,
    sourceDurationsState: MutableState<Boolean>,
    sourceUris: List<String>,
    encryptedSourceUrls: List<Uri>,
    currentSourceIndexState: MutableIntState,
    activeSourceIndexState: MutableIntState,
    renderTargetState: MutableState<Job?>,
    seekIndexState: MutableIntState,
    retryCountState: MutableIntState,
    sourceUrlList: List<Long>,
    route: CloudVideoPlayerRoute,
    currentPlaybackSrcState: MutableState<List<Long>>,
    sourceUrl: String,
    seekJobState: MutableState<Boolean>,
    resumeJobState: MutableState<Boolean>,
    eventsJobState: MutableState<VideoView?>,
    activityRef: Ref.ObjectRef<() -> Unit>,
    draggingState: MutableState<Job?>,
) {
    // The trailing true makes togglePlayback show the center play/pause feedback.
    togglePlayback(
        runGuard, autoStart, encryptedPlaybackController, pendingPlaybackRef, surfaceReadyState,
        previewStartedState, previewHostAttachedState, seekPositionMsState, displayManagerViewState, playingState,
        screenState, controlsVisibleState, autoHideJobState, coroutineScope, tickJobState, videoViewState,
        pendingResumePlaybackState, sourceDurationsState, sourceUris, encryptedSourceUrls, currentSourceIndexState,
        activeSourceIndexState, renderTargetState, seekIndexState, retryCountState, sourceUrlList, route,
        currentPlaybackSrcState, sourceUrl, seekJobState, resumeJobState, eventsJobState, activityRef,
        draggingState, true
    )
}

/**
 * 将播放按钮的“正式暂停/停留当前帧”动作收口到统一入口。
 */
internal fun onPauseClick(
    runGuard: CloudVideoPlayerRouteRunGuard,
    autoStart: Boolean,
    encryptedPlaybackController: CloudEncryptedPlaybackController,
    pendingPlaybackRef: Ref.ObjectRef<(Boolean) -> Unit>,
    surfaceReadyState: MutableState<Boolean>,
    previewStartedState: MutableState<Boolean>,
    previewHostAttachedState: MutableState<Boolean>,
    seekPositionMsState: MutableLongState,
    displayManagerViewState: MutableState<Job?>,
    playingState: MutableState<Boolean>,
    screenState: MutableState<Job?>,
    controlsVisibleState: MutableState<Boolean>,
    autoHideJobState: MutableState<CloudVideoPlayerUiState>,
    coroutineScope: CoroutineScope,
    tickJobState: MutableState<Job?>,
    videoViewState: MutableState<Boolean>,
    pendingResumePlaybackState: MutableState<Boolean>,
    sourceDurationsState: MutableState<Boolean>,
    sourceUris: List<String>,
    encryptedSourceUrls: List<Uri>,
    currentSourceIndexState: MutableIntState,
    activeSourceIndexState: MutableIntState,
    renderTargetState: MutableState<Job?>,
    seekIndexState: MutableIntState,
    retryCountState: MutableIntState,
    sourceUrlList: List<Long>,
    route: CloudVideoPlayerRoute,
    currentPlaybackSrcState: MutableState<List<Long>>,
    sourceUrl: String,
    seekJobState: MutableState<Boolean>,
    resumeJobState: MutableState<Boolean>,
    eventsJobState: MutableState<VideoView?>,
    activityRef: Ref.ObjectRef<() -> Unit>,
    draggingState: MutableState<Job?>,
) {
    // The trailing false makes togglePlayback toggle without the center feedback.
    togglePlayback(
        runGuard, autoStart, encryptedPlaybackController, pendingPlaybackRef, surfaceReadyState,
        previewStartedState, previewHostAttachedState, seekPositionMsState, displayManagerViewState, playingState,
        screenState, controlsVisibleState, autoHideJobState, coroutineScope, tickJobState, videoViewState,
        pendingResumePlaybackState, sourceDurationsState, sourceUris, encryptedSourceUrls, currentSourceIndexState,
        activeSourceIndexState, renderTargetState, seekIndexState, retryCountState, sourceUrlList, route,
        currentPlaybackSrcState, sourceUrl, seekJobState, resumeJobState, eventsJobState, activityRef,
        draggingState, false
    )
}

/**
 * 处理全屏按钮点击，切换当前云视频播放器的全屏模式。
 */
internal fun onFullscreenToggle(
    fullscreenState: MutableState<Boolean>,
    playbackFullscreenOrientationController: PlaybackFullscreenOrientationController
) {
    // This handler only issues the enter or exit request based on the current value; it does not
    // write fullscreenState itself.
    if (fullscreenState.value) {
        requestExitFullscreen(playbackFullscreenOrientationController)
    } else {
        requestEnterFullscreen(playbackFullscreenOrientationController)
    }
}

/**
 * 处理拖动过程中的进度变化，仅更新目标时间显示，不在拖动中立即执行 SRC。
 */
internal fun onProgressDragged(
    autoStart: Boolean,
    sourceUris: List<Uri>,
    draggingState: MutableState<Boolean>,
    autoHideJobState: MutableState<Job?>,
    controlsVisibleState: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    videoViewState: MutableState<VideoView?>,
    sourceDurationsState: MutableState<List<Long>>,
    currentSourceIndexState: MutableIntState,
    progressMs: Long,
) {
    // With autoStart set, drag events are ignored completely, and the same gate appears in
    // onProgressDragFinished.
    if (autoStart) return
    // Only the first event of a drag sets the dragging flag, cancels auto-hide and forces the
    // controls visible; later events in the same drag skip this block.
    if (!draggingState.value) {
        draggingState.value = true
        cancelAutoHideControls(autoHideJobState)
        setControlsVisible(controlsVisibleState, screenState, true)
    }
    // A missing VideoView gives 0, and a negative duration, such as the -1 that VideoView reports
    // while the length is unknown, is clamped to 0.
    val videoViewDurationMs = videoViewState.value?.duration?.coerceAtLeast(0)?.toLong() ?: 0L
    val durationMs = buildCloudVideoPlayerTotalDurationMs(
        sourceUris,
        sourceDurationsState.value,
        currentSourceIndexState.intValue,
        videoViewDurationMs
    )
    // The target is clamped into 0..total, so with a total of 90000 ms a drag to 120000 shows
    // 90000 and a drag to -500 shows 0.
    val target = progressMs
        .coerceAtLeast(0L)
        .coerceAtMost(durationMs.coerceAtLeast(0L))
    // Only the displayed position, duration and text change here; no seek happens until the drag
    // finishes.
    updateScreenState(screenState) {
        it.copy(
            positionMs = target,
            durationMs = durationMs,
            durationText = buildCloudVideoPlayerDurationText(target, durationMs)
        )
    }
}

/**
 * 处理拖动结束：按需定位到目标进度，并重新安排控制区自动隐藏。
 */
internal fun onProgressDragFinished(
    autoStart: Boolean,
    seekableState: MutableState<Boolean>,
    runGuard: CloudVideoPlayerRouteRunGuard,
    sourceUris: List<Uri>,
    sourceDurationsState: MutableState<VideoView?>,
    currentSourceIndexState: MutableIntState,
    videoViewState: MutableState<List<Long>>,
    pendingSourceIndexState: MutableIntState,
    playingState: MutableState<Boolean>,
    previewStartedState: MutableState<CloudVideoPlayerUiState>,
    surfaceReadyState: MutableState<Boolean>,
    autoHideJobState: MutableState<Job?>,
    draggingState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    controlsVisibleState: MutableState<Boolean>,
    screenState: MutableState<Boolean>,
    pendingPlaybackState: MutableState<Boolean>,
    progressMs: Long,
) {
    if (autoStart) return
    // The seek to the dropped position happens only when seekableState is true; otherwise the drag
    // ends without moving playback.
    if (seekableState.value) {
        seekToGlobalPosition(
            runGuard, sourceUris, sourceDurationsState, currentSourceIndexState, videoViewState,
            pendingSourceIndexState, seekableState, playingState, previewStartedState, surfaceReadyState,
            autoStart, autoHideJobState, progressMs
        )
    }
    // Dragging is cleared before auto-hide is scheduled, because scheduleAutoHideControls receives
    // draggingState and reads it.
    draggingState.value = false
    scheduleAutoHideControls(
        coroutineScope, autoHideJobState, controlsVisibleState, seekableState, draggingState, screenState,
        autoStart, pendingPlaybackState, sourceDurationsState, surfaceReadyState, previewStartedState
    )
}

/**
 * Both values use the same formatter, so 65000 and 3725000 ms produce "01:05/01:02:05".
 */
internal fun buildCloudVideoPlayerDurationText(positionMs: Long, durationMs: Long): String {
    return String.format(
        Locale.getDefault(),
        "%s/%s",
        formatCloudVideoPlayerMs(positionMs),
        formatCloudVideoPlayerMs(durationMs)
    )
}

/**
 * 将毫秒格式化为 mm:ss，超过一小时时为 HH:mm:ss。
 */
private fun formatCloudVideoPlayerMs(ms: Long): String {
    // Milliseconds are truncated to whole seconds, so 59999 ms shows as 00:59, and negative input
    // is clamped to 0.
    val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
    // For 3725 seconds this gives 1 hour, 2 minutes and 5 seconds.
    val hours = totalSeconds / 3600L
    val minutes = totalSeconds % 3600L / 60L
    val seconds = totalSeconds % 60L
    // Without a full hour the short form is used, where minutes run only up to 59, because
    // anything longer takes the hour form.
    if (hours > 0L) {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
    }
    return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
}

/**
 * A non-empty list takes precedence over the single URL. Each entry is parsed as it is, with blank
 * entries kept, and a blank sourceUrl with an empty list yields an empty list.
 */
internal fun buildCloudVideoPlayerSourceUris(sourceUrl: String, sourceUrlList: List<String>): List<Uri> {
    if (sourceUrlList.isNotEmpty()) {
        return sourceUrlList.map { Uri.parse(it) }
    }
    if (!sourceUrl.isBlank()) {
        return listOf(Uri.parse(sourceUrl))
    }
    return emptyList()
}

/**
 * This follows the same precedence as buildCloudVideoPlayerSourceUris but returns the raw strings
 * instead of parsed Uri values.
 */
internal fun buildCloudVideoPlayerEncryptedSourceUrls(sourceUrl: String, sourceUrlList: List<String>): List<String> {
    if (sourceUrlList.isNotEmpty()) {
        return sourceUrlList
    }
    return sourceUrl.takeIf { !it.isBlank() }?.let { listOf(it) } ?: emptyList()
}

/**
 * The result is the start offset of a source on the global timeline. Index 0 or below gives 0, and
 * an index past the end sums every duration.
 */
internal fun cloudVideoPlayerDurationBefore(sourceDurationsMs: List<Long>, index: Int): Long {
    if (index <= 0) return 0L
    // With durations [30000, 45000, 20000] and index 2, the first two are summed to give 75000 ms.
    return sourceDurationsMs.take(index).sum()
}

/**
 * 计算所有 SRC 的总时长；未知时长的 SRC 若为当前 SRC，则用当前播放器给出的时长代替。
 */
internal fun buildCloudVideoPlayerTotalDurationMs(
    sourceUris: List<Uri>,
    sourceDurationsMs: List<Long>,
    currentSourceIndex: Int,
    currentDurationMs: Long
): Long {
    // With no sources the total is 0, whatever durations are stored.
    if (sourceUris.isEmpty()) return 0L
    if (sourceUris.size == 1) {
        // A single source takes the larger of the player's duration and its stored duration, so 0
        // from the player and a stored 60000 give 60000.
        return currentDurationMs.coerceAtLeast(sourceDurationsMs.firstOrNull() ?: 0L)
    }
    // With several sources, the loop runs over the durations list rather than sourceUris, so the
    // number of entries summed follows sourceDurationsMs.
    var totalMs = 0L
    sourceDurationsMs.forEachIndexed { index, durationMs ->
        totalMs += if (durationMs > 0L) {
            durationMs
        } else if (index == currentSourceIndex) {
            currentDurationMs
        } else {
            0L
        }
    }
    return totalMs
}
