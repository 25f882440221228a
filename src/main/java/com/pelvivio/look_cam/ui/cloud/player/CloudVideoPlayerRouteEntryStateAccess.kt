/*
 * Gives named reads and writes over Compose state holders (MutableState, MutableIntState,
 * MutableLongState) for the cloud video player route. Each function only reads or assigns value,
 * intValue or longValue, with no checks and no side effects. Several functions have the same body
 * under different names, so which piece of route state changes depends only on the holder the
 * caller passes. A write is a snapshot state write, so composables that read that holder see the
 * new value when they next recompose.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import kotlinx.coroutines.Job

// Reads and writes of the player route's remembered state holders, named after the field that each
// call site keeps in the holder.

internal fun writeScreenState(state: MutableState<CloudVideoPlayerUiState>, value: CloudVideoPlayerUiState) {
    // Replaces the whole UI state object in one write; partial updates must copy the current state
    // first.
    state.value = value
}

internal fun currentUiState(state: MutableState<CloudVideoPlayerUiState>): CloudVideoPlayerUiState = state.value

/**
 * Overwrites the holder without cancelling the job it held. A caller replacing a running job must
 * cancel the old one itself, or it keeps running with no reference left.
 */
internal fun writeJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

internal fun getAutoHideJob(state: MutableState<Job?>): Job? = state.value

internal fun setAutoHideJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

internal fun getEncryptedResumeWatchdogJob(state: MutableState<Job?>): Job? = state.value

internal fun setEncryptedResumeWatchdogJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

/**
 * Same body as setEncryptedResumeWatchdogJob; which watchdog is stored depends only on the holder
 * passed.
 */
internal fun storeWatchdogJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

internal fun getHidePlayPauseFeedbackJob(state: MutableState<Job?>): Job? = state.value

internal fun setHidePlayPauseFeedbackJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

internal fun setProgressTickerJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

/**
 * The extension form reads any Job holder, the same as the get...Job functions above.
 */
internal fun MutableState<Job?>.currentJob(): Job? = value

internal fun MutableState<Job?>.setCurrentJob(job: Job?) {
    value = job
}

internal fun isFullscreen(state: MutableState<Boolean>): Boolean = state.value

internal fun setFullscreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun areControlsVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun isPrepared(state: MutableState<Boolean>): Boolean = state.value

internal fun isTracking(state: MutableState<Boolean>): Boolean = state.value

internal fun isPlaybackEndedDialogShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Reads the same kind of flag as isPlaybackEndedDialogShown; the two are interchangeable on the
 * same holder.
 */
internal fun MutableState<Boolean>.isEndedDialogShown(): Boolean = value

internal fun MutableState<Boolean>.setEndedDialogShown(value: Boolean) {
    this.value = value
}

internal fun isPlaybackStarted(state: MutableState<Boolean>): Boolean = state.value

internal fun setPlaybackStarted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isBackgrounded(state: MutableState<Boolean>): Boolean = state.value

internal fun setBackgrounded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isResumed(state: MutableState<Boolean>): Boolean = state.value

internal fun setResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isEncryptedBackgroundResumeActive(state: MutableState<Boolean>): Boolean = state.value

internal fun isEncryptedBackgroundResumeRequested(state: MutableState<Boolean>): Boolean = state.value

internal fun setEncryptedBackgroundResumeRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun MutableState<Boolean>.isBackgroundResumePending(): Boolean = value

internal fun MutableState<Boolean>.setBackgroundResumePending(value: Boolean) {
    this.value = value
}

/**
 * This and the next two setters share one body; only the name tells which flag the call site
 * means.
 */
internal fun MutableState<Boolean>.setResumePending(value: Boolean) {
    this.value = value
}

internal fun MutableState<Boolean>.setAutoResumeFlag(value: Boolean) {
    this.value = value
}

internal fun MutableState<Boolean>.setHoldFlag(value: Boolean) {
    this.value = value
}

internal fun setPlayPauseFeedbackPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPlayPauseFeedbackVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isGlSurfaceResumed(state: MutableState<Boolean>): Boolean = state.value

internal fun setGlSurfaceResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPreviewResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isPreviewReady(state: MutableState<Boolean>): Boolean = state.value

internal fun setPreviewReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setHostAttached(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * No increment is offered, so bumping a generation takes a read here followed by a separate
 * setPreviewGeneration write.
 */
internal fun getPreviewGeneration(state: MutableIntState): Int = state.intValue

internal fun setPreviewGeneration(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun getCurrentSourceIndex(state: MutableIntState): Int = state.intValue

/**
 * Same as getCurrentSourceIndex.
 */
internal fun currentSourceIndex(state: MutableIntState): Int = state.intValue

/**
 * Held as Int milliseconds, so the largest position is 2,147,483,647 ms, about 596 hours.
 */
internal fun seekPositionMs(state: MutableIntState): Int = state.intValue

internal fun setSeekPositionMs(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun MutableIntState.setFrameCounter(value: Int) {
    intValue = value
}

internal fun MutableIntState.setProgressCounter(value: Int) {
    intValue = value
}

internal fun MutableIntState.setFirstFrameGeneration(value: Int) {
    intValue = value
}

internal fun MutableIntState.setProgressGeneration(value: Int) {
    intValue = value
}

internal fun MutableLongState.setResumeDeadline(value: Long) {
    longValue = value
}

/**
 * The list is held by reference. Only a new list passed to a setter notifies readers; changing a
 * list's contents in place does not.
 */
internal fun getSourceDurationsMs(state: MutableState<List<Long>>): List<Long> = state.value

internal fun sourceDurationsMs(state: MutableState<List<Long>>): List<Long> = state.value

internal fun setSourceDurationsMs(state: MutableState<List<Long>>, value: List<Long>) {
    state.value = value
}

/**
 * Same effect as setSourceDurationsMs.
 */
internal fun MutableState<List<Long>>.setPlaylistDurations(durations: List<Long>) {
    value = durations
}

/**
 * The holder keeps the live view; setting null through setVideoView drops that reference.
 */
internal fun getVideoView(state: MutableState<VideoView?>): VideoView? = state.value

internal fun videoView(state: MutableState<VideoView?>): VideoView? = state.value

internal fun setVideoView(state: MutableState<VideoView?>, view: VideoView?) {
    state.value = view
}

internal fun getPreviewView(state: MutableState<DisplayManagerView?>): DisplayManagerView? = state.value

internal fun previewView(state: MutableState<DisplayManagerView?>): DisplayManagerView? = state.value

internal fun setPreviewView(state: MutableState<DisplayManagerView?>, view: DisplayManagerView?) {
    state.value = view
}

/**
 * Same body as setFrameListener; both store the target in whichever holder is passed.
 */
internal fun setYuvRenderTarget(state: MutableState<YuvRenderTarget?>, target: YuvRenderTarget?) {
    state.value = target
}

internal fun setFrameListener(state: MutableState<YuvRenderTarget?>, target: YuvRenderTarget?) {
    state.value = target
}
