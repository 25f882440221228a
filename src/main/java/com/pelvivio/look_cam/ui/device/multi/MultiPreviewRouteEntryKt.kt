/*
 * Restarts one slot of a multi-device preview grid. It cancels and releases what the slot was
 * running, resets that slot's entries in the shared per-slot arrays and clears its view. For a
 * non-null device it then launches a coroutine that loads device details and starts live preview.
 * The coroutine checks that the view is started and that startedDeviceIds[i] still equals deviceId
 * before the permit, after the permit and after the load, so a newer restart of the same slot
 * makes an older session stop. Starts across all slots are throttled by slotStartLimiter.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Restarts the preview of one slot: cancels the slot's jobs, clears its state,
// and launches a new session that loads the device and starts live preview.
internal fun restartSlot(
    slotJobs: Array<Job?>,
    resumeJobs: Array<Job?>,
    pendingJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    startedDeviceIds: Array<String?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    previewPausedForBackground: BooleanArray,
    scope: CoroutineScope,
    previewResumeWatchdogJobs: Array<Job?>,
    releaseJobs: Array<Job?>,
    activity: MainActivity,
    selectedSlot: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    viewStartedFlag: AtomicBoolean,
    logger: Logger,
    slotStartLimiter: Semaphore,
    context: Context,
    renderedFrameCounts: Array<AtomicLong>,
    vm: MultiPreviewViewModel,
    i: Int,
    deviceId: String?
) {
    // The resume watchdog is cancelled first so it cannot act on the session being torn down.
    previewResumeWatchdogJobs.cancelResumeWatchdog(i)
    val slotJob = slotJobs[i]
    slotJob?.cancel()
    slotJobs[i] = null
    val resumeJob = resumeJobs[i]
    resumeJob?.cancel()
    resumeJobs[i] = null
    // The pending job is taken out of the array but not cancelled here; it is passed to
    // releaseController along with the old slot job and controller.
    val pendingJob = pendingJobs[i]
    pendingJobs[i] = null
    releaseController(
        pendingJobs,
        releaseJobs,
        activity,
        previewResumeWatchdogJobs,
        i,
        controllers[i],
        slotJob,
        pendingJob
    )
    controllers[i] = null
    // Written before launching, so the new coroutine's checks compare against this id, and any
    // older coroutine for this slot now fails its check; a null id leaves the slot empty.
    startedDeviceIds[i] = deviceId
    hasFirstFrame[i] = false
    errorDispatched[i] = false
    previewPausedForBackground[i] = false
    val selected = selectedSlot.value
    // The selection is cleared only when it points at this slot; selections of other slots are
    // kept.
    if (selected != null && selected == i) {
        selectedSlot.value = null
    }
    try {
        previewViews.getOrNullSurface(i)?.currentDisplay()?.clear()
        previewViews.getOrNullSurface(i)?.requestFrameRender()
    } catch (e: Throwable) {
        // Failures while clearing the view are ignored.
    }
    // With no device the slot stays cleared and no session is started.
    if (deviceId == null) {
        return
    }
    slotJobs[i] = scope.launch {
        // Waits for any release job recorded for this slot, so the new session does not start
        // while the old one is still being released.
        releaseJobs[i]?.join()
        val previewView = previewViews.getOrNullSurface(i)
        if (!viewStartedFlag.get() || startedDeviceIds[i] != deviceId || previewView == null) {
            val started = viewStartedFlag.get()
            val idStillSelected = startedDeviceIds[i] == deviceId
            logger.d(
                "MultiPreviewRouteEntry",
                "slot.start.skip slot=" + i + " reason=notReady flag=" + started + " idStillSelected=" + idStillSelected + " hostReady=" + (previewView != null)
            )
            return@launch
        }
        // The permit is held through the device load, the preview start and the startup wait
        // below, which limits how many slots start at once.
        slotStartLimiter.withPermit {
            if (!viewStartedFlag.get() || startedDeviceIds[i] != deviceId) {
                val started = viewStartedFlag.get()
                val idStillSelected = startedDeviceIds[i] == deviceId
                logger.d(
                    "MultiPreviewRouteEntry",
                    "slot.start.skip slot=" + i + " reason=changedBeforePermit flag=" + started + " idStillSelected=" + idStillSelected
                )
                return@withPermit
            }
            val result = ServiceLocator.deviceRepository.loadDeviceDetail(deviceId)
            val detail = when (result) {
                is AppResult.Success -> result.data
                is AppResult.Error -> {
                    logger.w(
                        "MultiPreviewRouteEntry",
                        "slot.start.loadDevice.failed slot=" + i + " message=" + result.message.asString(
                            context
                        )
                    )
                    // The failure is always logged, but the toast is shown only if the slot still
                    // targets this device, so a stale load does not toast.
                    if (startedDeviceIds[i] == deviceId) {
                        ServiceLocator.toaster.show(result.message.asString(context))
                    }
                    return@withPermit
                }
            }
            // The load suspends, so the slot may have been restarted or the view stopped
            // meanwhile.
            if (!viewStartedFlag.get() || startedDeviceIds[i] != deviceId) {
                val started = viewStartedFlag.get()
                val idStillSelected = startedDeviceIds[i] == deviceId
                logger.d(
                    "MultiPreviewRouteEntry",
                    "slot.start.skip slot=" + i + " reason=changedAfterLoad flag=" + started + " idStillSelected=" + idStillSelected
                )
                return@withPermit
            }
            val config =
                LivePreviewConfig(detail.deviceId, detail.password, 2, detail.stream)
            val hostView = previewViews.getOrNullSurface(i)
            if (hostView == null) {
                return@withPermit
            }
            val yuvRenderTarget =
                YuvRenderTarget({ frame, width, height ->
                    val frameView = previewViews.getOrNullSurface(i)
                    if (frameView == null) {
                        return@YuvRenderTarget
                    }
                    renderedFrameCounts[i].incrementAndGet()
                    previewResumeWatchdogJobs.cancelResumeWatchdog(i)
                    frameView.currentDisplay().displayVideo(frame, width, height, 0)
                    frameView.requestFrameRender()
                }
                )
            val deferred = CompletableDeferred<Unit>()
            val controller = ServiceLocator.livePreviewController(deviceId)
            // The controller is stored before starting, so a later restart of this slot can find
            // and release it.
            controllers[i] = controller
            withContext(Dispatchers.IO) {
                restartSlotPreview(
                    controller,
                    config,
                    yuvRenderTarget,
                    viewStartedFlag,
                    controllers,
                    i,
                    startedDeviceIds,
                    deviceId,
                    previewPausedForBackground,
                    hasFirstFrame,
                    deferred,
                    previewResumeWatchdogJobs,
                    logger,
                    context,
                    errorDispatched,
                    vm,
                )
            }
            // Waits at most SLOT_START_PERMIT_WINDOW_MS for startup to settle, then gives up the
            // permit anyway, so a stalled device does not block other slots from starting.
            withTimeoutOrNull(SLOT_START_PERMIT_WINDOW_MS) {
                awaitStartupSettled(deferred)
            }
        }
    }
}
