/*
 * Coordinates four preview slots through parallel per-slot arrays of controllers, jobs and flags,
 * plus Compose states for the selected slot, fullscreen and loading. Release and background pause
 * each launch a new IO coroutine on the activity's lifecycleScope. That coroutine joins the slot's
 * earlier start, lifecycle and release jobs before calling stop or pausePreviewForBackground, so
 * work on one slot runs in order. The caller owns all arrays and must size them for at least four
 * slots, since releaseAllControllers indexes 0 through 3.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.device.toAppResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Helpers for the multi-preview route: flag and slot state access, per-slot job
// cancellation, and the pause and release of preview controllers.

internal fun createNullableIntState(): MutableState<Int?> = mutableStateOf<Int?>(null)

internal fun readSlotState(state: MutableState<Int?>): Int? = state.value

internal fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createLoadingState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFullscreenState(): MutableState<Boolean> = mutableStateOf(false)

internal fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The index is clamped before lookup, so 7 reads slot 3 and -1 reads slot 0. getOrNull still gives
 * null if the array is shorter than the clamped index.
 */
internal fun Array<DisplayManagerView?>.getOrNullSurface(index: Int): DisplayManagerView? =
    getOrNull(index.coerceIn(0, 3))

/**
 * Nulling after cancel makes a repeat call on the same slot a no-op. An index outside the array
 * throws.
 */
internal fun Array<Job?>.cancelResumeWatchdog(index: Int) {
    this[index]?.cancel()
    this[index] = null
}

/**
 * By default previousLifecycleJob is read from lifecycleJobs at call time. releaseAllControllers
 * instead passes the job it captured before clearing that entry.
 */
internal fun releaseController(
    lifecycleJobs: Array<Job?>,
    previousReleaseJobs: Array<Job?>,
    activity: MainActivity,
    resumeWatchdogJobs: Array<Job?>,
    index: Int,
    controller: LivePreviewController?,
    previousStartJob: Job?,
    previousLifecycleJob: Job? = lifecycleJobs[index],
) {
    // 停止操作排在上一轮 start、生命周期和 release 任务之后执行。
    if (controller == null) return
    resumeWatchdogJobs.cancelResumeWatchdog(index)
    // The old release job is captured before the assignment below overwrites it, so the new stop
    // waits for any earlier stop on this slot.
    val previousStopJob = previousReleaseJobs[index]
    // The start job is cancelled first and then joined inside the coroutine, so stop begins only
    // after the start has finished unwinding.
    previousStartJob?.cancel()
    previousReleaseJobs[index] = activity.lifecycleScope.launch(Dispatchers.IO) {
        previousStartJob?.join()
        previousLifecycleJob?.join()
        previousStopJob?.join()
        controller.stop()
    }
}

internal fun releaseAllControllers(
    startJobs: Array<Job?>,
    pendingJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    slotTags: Array<String?>,
    previewInFlight: BooleanArray,
    viewReady: BooleanArray,
    previewPausedForBackground: BooleanArray,
    resumeWatchdogJobs: Array<Job?>,
    releaseJobs: Array<Job?>,
    activity: MainActivity,
    selectedSlotIndex: MutableState<Int?>,
    showFullscreenPreview: MutableState<Boolean>,
    configLoading: MutableState<Boolean>,
) {
    repeat(4) { index ->
        resumeWatchdogJobs.cancelResumeWatchdog(index)
        // The start job is kept before the array entry is cleared, so releaseController can still
        // cancel and join it.
        val startJob = startJobs[index]
        startJobs[index]?.cancel()
        startJobs[index] = null
        pendingJobs[index]?.cancel()
        pendingJobs[index] = null
        val previousLifecycleJob = lifecycleJobs[index]
        lifecycleJobs[index] = null
        val controller = controllers[index]
        // Clearing the controller right away makes any queued pause for this slot fail its
        // identity check and skip the pause.
        controllers[index] = null
        releaseController(
            lifecycleJobs = lifecycleJobs,
            previousReleaseJobs = releaseJobs,
            activity = activity,
            resumeWatchdogJobs = resumeWatchdogJobs,
            index = index,
            controller = controller,
            previousStartJob = startJob,
            previousLifecycleJob = previousLifecycleJob,
        )
        // Slot bookkeeping resets synchronously, while controller.stop may still be running on the
        // IO dispatcher.
        slotTags[index] = null
        previewInFlight[index] = false
        viewReady[index] = false
        previewPausedForBackground[index] = false
    }
    selectedSlotIndex.value = null
    showFullscreenPreview.value = false
    configLoading.value = false
}

internal fun Array<LivePreviewController?>.pauseAllControllersForBackground(
    pendingJobs: Array<Job?>,
    selectedSlotIndex: MutableState<Int?>,
    startJobs: Array<Job?>,
    slotTags: Array<String?>,
    previewInFlight: BooleanArray,
    viewReady: BooleanArray,
    previewPausedForBackground: BooleanArray,
    lifecycleJobs: Array<Job?>,
    activity: MainActivity,
    resumeWatchdogJobs: Array<Job?>,
    releaseJobs: Array<Job?>,
    logger: Logger,
    context: Context,
) {
    // Every entry is cancelled, not just the first four, because this loop walks the whole
    // pendingJobs array.
    pendingJobs.forEachIndexed { index, job ->
        job?.cancel()
        pendingJobs[index] = null
    }
    selectedSlotIndex.value = null
    forEachIndexed { index, controller ->
        if (controller == null) {
            startJobs[index]?.cancel()
            startJobs[index] = null
            slotTags[index] = null
            previewInFlight[index] = false
            viewReady[index] = false
            previewPausedForBackground[index] = false
            resumeWatchdogJobs.cancelResumeWatchdog(index)
            return@forEachIndexed
        }
        val previousLifecycleJob = lifecycleJobs[index]
        // The new lifecycle job replaces the old one in the array but joins it first, which chains
        // repeated pauses in call order.
        lifecycleJobs[index] = activity.lifecycleScope.launch(Dispatchers.IO) {
            // Pause 排在上一轮生命周期、start 和 release 任务之后执行。
            previousLifecycleJob?.join()
            // This entry is read only after the previous lifecycle job finishes, so it waits on
            // whichever start job is current at that moment.
            startJobs[index]?.join()
            releaseJobs[index]?.join()
            // 槽位上的控制器已被替换时放弃暂停。
            if (this@pauseAllControllersForBackground[index] !== controller) {
                return@launch
            }
            resumeWatchdogJobs.cancelResumeWatchdog(index)
            // Only success sets the paused flag. On error the flag keeps its earlier value and the
            // failure is logged with the slot index.
            when (val result = controller.pausePreviewForBackground().toAppResult()) {
                is AppResult.Success -> {
                    previewPausedForBackground[index] = true
                }
                is AppResult.Error -> {
                    logger.w(
                        "MultiPreviewRouteEntry",
                        "background.pause.slot.failed slot=$index message=${result.message.asString(context)}",
                    )
                }
            }
        }
    }
}
