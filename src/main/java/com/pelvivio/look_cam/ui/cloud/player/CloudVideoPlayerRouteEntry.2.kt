/*
 * Provides helpers for the cloud video player screen: small factories and accessors for the
 * Compose state holders the screen keeps, plus functions that push playback, control, buffering
 * and loading changes into one CloudVideoPlayerUiState. Every screen change goes through
 * updateScreenState, which reads the current value, applies a copy-based transform and writes the
 * result back, so fields a caller doesn't name keep their values. Some flags live twice, as a
 * separate state holder and as a field of the UI state, and setControlsVisible writes both
 * together. Playback status comes from either a YUV playing flag or the VideoView, chosen by the
 * layout mode.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import kotlinx.coroutines.Job

/**
 * Internal because updateScreenState is an inline internal function and reads through it from its
 * body.
 */
internal fun readScreenState(state: MutableState<CloudVideoPlayerUiState>): CloudVideoPlayerUiState = state.value

private fun readVideoView(state: MutableState<VideoView?>): VideoView? = state.value

private fun readDisplayView(state: MutableState<DisplayManagerView?>): DisplayManagerView? = state.value

/**
 * The int, long, list and boolean factories start at zero, 0L, an empty list or false.
 */
private fun createIntState(): MutableIntState = mutableIntStateOf(0)

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun createBooleanState(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createIntState2(): MutableIntState = mutableIntStateOf(0)

private fun readIntState2(state: MutableIntState): Int = state.intValue

private fun createIntState3(): MutableIntState = mutableIntStateOf(0)

private fun readIntState3(state: MutableIntState): Int = state.intValue

private fun createBooleanState2(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean2(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The only boolean factory in this file whose state starts as true rather than false.
 */
private fun createTrueState(): MutableState<Boolean> = mutableStateOf(true)

private fun readBoolean3(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createBooleanState3(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean4(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createBooleanState4(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean5(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Starts as null, so no fullscreen source exists until one is written.
 */
private fun createFullscreenSourceState(): MutableState<FullscreenEntrySource?> = mutableStateOf(null)

private fun readFullscreenSource(state: MutableState<FullscreenEntrySource?>): FullscreenEntrySource? = state.value

private fun createBooleanState5(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean6(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean7(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean8(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean9(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean10(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readYuvRenderTarget(state: MutableState<YuvRenderTarget?>): YuvRenderTarget? = state.value

/**
 * Starts empty rather than null, so readers can iterate without a null check.
 */
private fun createEmptyLongListState(): MutableState<List<Long>> = mutableStateOf(emptyList())

private fun readLongList(state: MutableState<List<Long>>): List<Long> = state.value

private fun createBooleanState6(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean11(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createBooleanState7(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean12(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createBooleanState8(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean13(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readJob(state: MutableState<Job?>): Job? = state.value

private fun readJob2(state: MutableState<Job?>): Job? = state.value

private fun readJob3(state: MutableState<Job?>): Job? = state.value

private fun readJob4(state: MutableState<Job?>): Job? = state.value

private fun readJob5(state: MutableState<Job?>): Job? = state.value

private fun readBoolean14(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean15(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean15(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createIntState4(): MutableIntState = mutableIntStateOf(0)

private fun readIntState4(state: MutableIntState): Int = state.intValue

private fun createIntState5(): MutableIntState = mutableIntStateOf(0)

private fun readIntState5(state: MutableIntState): Int = state.intValue

private fun readBoolean16(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createLongState(): MutableLongState = mutableLongStateOf(0L)

private fun readLong(state: MutableLongState): Long = state.longValue

private fun createBooleanState9(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean17(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal inline fun updateScreenState(
    state: MutableState<CloudVideoPlayerUiState>,
    transform: (CloudVideoPlayerUiState) -> CloudVideoPlayerUiState,
) {
    // Because the function is inline, a non-local return inside transform leaves the enclosing
    // function before the write, and the state keeps its old value. The read and the write are two
    // separate steps, so transform should only compute a new value from the one it receives.
    writeScreenState(state, transform(readScreenState(state)))
}

internal fun syncStaticScreenState(
    route: CloudVideoPlayerRoute,
    encryptedMode: Boolean,
    prepared: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
) {
    // ifBlank falls back on both empty and whitespace-only names: a display name of "" or "   "
    // shows the device id instead.
    val deviceName = route.deviceDisplayName.ifBlank { route.deviceId }
    // Only these four fields are replaced; isPlaying, isLoading, isBuffering and controlsVisible
    // keep whatever earlier calls set.
    updateScreenState(screenState) { current ->
        current.copy(
            deviceName = deviceName,
            title = route.titleText,
            encryptedMode = encryptedMode,
            isPrepared = readBoolean(prepared),
        )
    }
}

/**
 * encryptedMode and isPrepared are rewritten on every call along with isPlaying, so a change in
 * either flag since the last sync also reaches the screen.
 */
internal fun renderPlayState(
    encryptedMode: Boolean,
    prepared: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    playing: Boolean,
) {
    // The prepared flag and the play flag are shown as they are.
    updateScreenState(screenState) { current ->
        current.copy(
            encryptedMode = encryptedMode,
            isPrepared = readBoolean(prepared),
            isPlaying = playing,
        )
    }
}

internal fun setControlsVisible(
    controlsVisible: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    visible: Boolean,
) {
    // The separate flag is written first and the UI state field second, with the same value, so
    // readers of either see the same visibility once the call returns.
    writeBoolean3(controlsVisible, visible)
    updateScreenState(screenState) { it.copy(controlsVisible = visible) }
}

internal fun setBufferingVisible(
    screenState: MutableState<CloudVideoPlayerUiState>,
    visible: Boolean,
) {
    // Touches only isBuffering, so buffering can be shown over content while isLoading stays
    // false.
    updateScreenState(screenState) { it.copy(isBuffering = visible) }
}

internal fun setPageLoading(
    screenState: MutableState<CloudVideoPlayerUiState>,
    loading: Boolean,
) {
    // setPageLoading(false) leaves the screen as setPageContent does.
    updateScreenState(screenState) { it.copy(isLoading = loading) }
}

/**
 * Clears only the loading flag and doesn't touch buffering or playback fields.
 */
internal fun setPageContent(screenState: MutableState<CloudVideoPlayerUiState>) {
    updateScreenState(screenState) { it.copy(isLoading = false) }
}

/**
 * The answer comes from one of two sources, and the layout flag picks which one.
 */
internal fun isPlaybackRunning(
    useYuvLiveLayout: Boolean,
    yuvIsPlayingState: MutableState<Boolean>,
    videoViewState: MutableState<VideoView?>,
): Boolean =
    if (useYuvLiveLayout) {
        // In the YUV layout no VideoView is consulted; the result is only as current as the last
        // write to this flag.
        readBoolean6(yuvIsPlayingState)
    } else {
        // A missing VideoView gives null, and null == true is false, so no view counts as not
        // playing.
        readVideoView(videoViewState)?.isPlaying == true
    }

/**
 * Works whether or not a ticker exists: a null job skips cancel, and the holder is still set to
 * null.
 */
internal fun cancelProgressTicker(progressJobState: MutableState<Job?>) {
    readJob2(progressJobState)?.cancel()
    // After clearing, reading the holder returns null until a new ticker job is stored.
    writeJob(progressJobState, null)
}
