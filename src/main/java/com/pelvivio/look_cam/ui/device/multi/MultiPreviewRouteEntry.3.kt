/*
 * Keeps the multi-preview slots' live previews in step with the UI and with the app returning from
 * background, using shared per-slot arrays that each function reads and writes by slot index.
 * Starting marks slots as started and compares each slot's device id from the UI state with the id
 * that was started, restarting only slots that differ. Resuming from background relaunches each
 * paused controller after its earlier lifecycle and release jobs finish, then arms a per-slot
 * watchdog. If the rendered frame count has not grown when the timeout ends, the watchdog restarts
 * that slot from scratch. Each restart goes through restartSlot, which receives the same shared
 * state.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.device.toAppResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Logs the restart with its reason, clears the slot's background-pause flag and restarts slot i
 * for deviceId. A null deviceId is logged as an empty string.
 */
internal fun multiPreviewRouteEntryRestartSlotFresh(
    logger: Logger,
    previewPausedForBackground: BooleanArray,
    startJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    startedDeviceIds: Array<String?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    scope: CoroutineScope,
    previewResumeWatchdogJobs: Array<Job?>,
    releaseJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndex: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    viewStartedFlag: AtomicBoolean,
    slotStartLimiter: Semaphore,
    context: Context,
    renderedFrameCounts: Array<AtomicLong>,
    vm: MultiPreviewViewModel,
    i: Int,
    deviceId: String?,
    reason: String?,
) {
    logger.w(
        "MultiPreviewRouteEntry",
        "foreground.resume.slot.restart slot=" + i + " reason=" + reason + " deviceId=" + (if (deviceId == null) "" else deviceId),
    )
    // Cleared before the restart so the resume loop and the watchdog, which both read this flag,
    // no longer treat the restarted slot as paused.
    previewPausedForBackground[i] = false
    restartSlot(
        startJobs, speakerJobs, lifecycleJobs, controllers, startedDeviceIds, hasFirstFrame, errorDispatched, previewPausedForBackground, scope, previewResumeWatchdogJobs, releaseJobs, activity, listeningIndex, previewViews, viewStartedFlag, logger, slotStartLimiter, context, renderedFrameCounts, vm, i, deviceId,
    )
}

/**
 * Schedules a one-shot check that restarts slot i if no frame beyond expectedFrameCount has been
 * rendered once MULTI_PREVIEW_BACKGROUND_RESUME_TIMEOUT_MS has passed.
 */
internal fun multiPreviewRouteEntryArmResumeWatchdog(
    previewResumeWatchdogJobs: Array<Job?>,
    scope: CoroutineScope,
    startedDeviceIds: Array<String?>,
    previewPausedForBackground: BooleanArray,
    renderedFrameCounts: Array<AtomicLong>,
    logger: Logger,
    startJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    releaseJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndex: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    viewStartedFlag: AtomicBoolean,
    slotStartLimiter: Semaphore,
    context: Context,
    vm: MultiPreviewViewModel,
    i: Int,
    expectedFrameCount: Long,
) {
    // Cancels any earlier watchdog first, so a slot holds at most the newest one and an older
    // baseline cannot trigger a second restart.
    previewResumeWatchdogJobs.cancelResumeWatchdog(i)
    previewResumeWatchdogJobs[i] = scope.launch {
        delay(
            MULTI_PREVIEW_BACKGROUND_RESUME_TIMEOUT_MS
        )
        // After the wait the entry is cleared, so the slot stops pointing at a job that is about
        // to finish.
        previewResumeWatchdogJobs[i] = null
        // The device id is read after the delay because the slot may have been emptied or
        // reassigned while the watchdog waited.
        val deviceId = startedDeviceIds[i]
        // Restart the slot only if no new frame has been rendered since the resume.
        if (deviceId.isNullOrBlank() ||
            previewPausedForBackground[i] ||
            renderedFrameCounts[i].get() > expectedFrameCount
        ) {
            // For example, with expected 120 and the counter at 125, frames arrived and nothing
            // happens. With the counter still at 120, the code falls through to the restart.
            return@launch
        }
        multiPreviewRouteEntryRestartSlotFresh(
            logger,
            previewPausedForBackground,
            startJobs,
            speakerJobs,
            lifecycleJobs,
            controllers,
            startedDeviceIds,
            hasFirstFrame,
            errorDispatched,
            scope,
            previewResumeWatchdogJobs,
            releaseJobs,
            activity,
            listeningIndex,
            previewViews,
            viewStartedFlag,
            slotStartLimiter,
            context,
            renderedFrameCounts,
            vm,
            i,
            deviceId,
            "background.resume.timeout",
        )
    }
}

/**
 * For every slot that has a controller and a device id and is paused for background, queues a
 * resume behind that slot's earlier work. Slots that are not paused are left alone.
 */
internal fun multiPreviewRouteEntryResumeAllControllersAfterBackground(
    controllers: Array<LivePreviewController?>,
    startedDeviceIds: Array<String?>,
    previewPausedForBackground: BooleanArray,
    lifecycleJobs: Array<Job?>,
    renderedFrameCounts: Array<AtomicLong>,
    activity: MainActivity,
    releaseJobs: Array<Job?>,
    viewStartedFlag: AtomicBoolean,
    logger: Logger,
    context: Context,
    previewResumeWatchdogJobs: Array<Job?>,
    scope: CoroutineScope,
    startJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    listeningIndex: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    slotStartLimiter: Semaphore,
    vm: MultiPreviewViewModel,
) {
    for ((i, controller) in controllers.withIndex()) {
        val deviceId = startedDeviceIds[i]
        if (controller == null || deviceId.isNullOrBlank() || !previewPausedForBackground[i]) {
            continue
        }
        // The previous job and the frame count are captured before launching, so the new job can
        // wait on the old one and the watchdog measures frames from this point.
        val previousLifecycle = lifecycleJobs[i]
        val expectedFrameCount = renderedFrameCounts[i].get()
        // Runs on the activity's lifecycle scope with the IO dispatcher and replaces the slot's
        // lifecycle job. The next lifecycle operation on this slot will therefore wait for this
        // resume.
        lifecycleJobs[i] = activity.lifecycleScope.launch(Dispatchers.IO) {
            previousLifecycle?.join()
            // Waits for any pending release, so the resume never overlaps with teardown of the
            // same slot.
            releaseJobs[i]?.join()
            // The waits above may let the view stop or the slot change. Identity and id checks
            // skip the resume if this controller or device is no longer the one in the slot.
            if (!viewStartedFlag.get() || controllers[i] !== controller || startedDeviceIds[i] != deviceId) {
                return@launch
            }
            // Cleared before arming, because a watchdog that still saw the paused flag would
            // return without checking frames.
            previewPausedForBackground[i] = false
            // Armed before the resume call, so a call that blocks or never delivers frames still
            // ends in a restart.
            multiPreviewRouteEntryArmResumeWatchdog(
                previewResumeWatchdogJobs,
                scope,
                startedDeviceIds,
                previewPausedForBackground,
                renderedFrameCounts,
                logger,
                startJobs,
                speakerJobs,
                lifecycleJobs,
                controllers,
                hasFirstFrame,
                errorDispatched,
                releaseJobs,
                activity,
                listeningIndex,
                previewViews,
                viewStartedFlag,
                slotStartLimiter,
                context,
                vm,
                i,
                expectedFrameCount,
            )
            val result = controller.resumePreviewAfterBackground().toAppResult()
            // A failure is only logged here. The watchdog armed above still restarts the slot if
            // no frames arrive.
            if (result is AppResult.Error) {
                logger.w(
                    "MultiPreviewRouteEntry",
                    "foreground.resume.slot.failed slot=" + i + " message=" + result.message.asString(context),
                )
            }
        }
    }
}

/**
 * Does nothing until slots are started and the view is started. After that, only slots whose
 * wanted device id differs from the started id are restarted.
 */
internal fun multiPreviewRouteEntrySyncSlots(
    viewStartedFlag: AtomicBoolean,
    startedDeviceIds: Array<String?>,
    slotsStarted: MutableState<Boolean>,
    startJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    previewPausedForBackground: BooleanArray,
    scope: CoroutineScope,
    previewResumeWatchdogJobs: Array<Job?>,
    releaseJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndex: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    logger: Logger,
    slotStartLimiter: Semaphore,
    context: Context,
    renderedFrameCounts: Array<AtomicLong>,
    vm: MultiPreviewViewModel,
    slots: List<MultiPreviewSlotUi>,
) {
    if (!slotsStarted.value || !viewStartedFlag.get()) {
        return
    }
    // Exactly slots 0 to 3 are checked. Positions missing from a shorter list count as empty, and
    // a slot started earlier there is restarted with null.
    for (i in 0 until 4) {
        val deviceId = slots.getOrNull(i)?.deviceId?.trim()
        // Ids are trimmed and blank ones become null. For example, " cam1 " matches a stored
        // "cam1" and causes no restart, while "  " matches only a null entry.
        val s = deviceId?.takeIf { it.isNotBlank() }
        if (s != startedDeviceIds[i]) {
            restartSlot(
                startJobs,
                speakerJobs,
                lifecycleJobs,
                controllers,
                startedDeviceIds,
                hasFirstFrame,
                errorDispatched,
                previewPausedForBackground,
                scope,
                previewResumeWatchdogJobs,
                releaseJobs,
                activity,
                listeningIndex,
                previewViews,
                viewStartedFlag,
                logger,
                slotStartLimiter,
                context,
                renderedFrameCounts,
                vm,
                i,
                s,
            )
        }
    }
}

/**
 * Entry point for starting the slots once the view is started. It opens the gate that the sync
 * function checks, then syncs against the current UI state.
 */
internal fun multiPreviewRouteEntryStartVisibleSlots(
    viewStartedFlag: AtomicBoolean,
    slotsStarted: MutableState<Boolean>,
    uiState: State<MultiPreviewUiState>,
    startedDeviceIds: Array<String?>,
    startJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    previewPausedForBackground: BooleanArray,
    scope: CoroutineScope,
    previewResumeWatchdogJobs: Array<Job?>,
    releaseJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndex: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    logger: Logger,
    slotStartLimiter: Semaphore,
    context: Context,
    renderedFrameCounts: Array<AtomicLong>,
    vm: MultiPreviewViewModel,
) {
    if (!viewStartedFlag.get()) {
        return
    }
    // Must be set before the sync call, which returns early while this flag is false.
    slotsStarted.value = true
    multiPreviewRouteEntrySyncSlots(
        viewStartedFlag,
        startedDeviceIds,
        slotsStarted,
        startJobs,
        speakerJobs,
        lifecycleJobs,
        controllers,
        hasFirstFrame,
        errorDispatched,
        previewPausedForBackground,
        scope,
        previewResumeWatchdogJobs,
        releaseJobs,
        activity,
        listeningIndex,
        previewViews,
        logger,
        slotStartLimiter,
        context,
        renderedFrameCounts,
        vm,
        uiState.value.slots,
    )
}
