/*
 * Starts live preview for one slot and feeds its callbacks into arrays shared with the caller, all
 * indexed by slot. Callbacks act only while the slot still records the same device id. A first
 * frame or an error completes the startup deferred. If the view has not started once start
 * returns, the slot's preview is paused for background.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ui.device.toAppResult
import com.pelvivio.look_cam.ui.device.toUiError

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

internal suspend fun restartSlotPreview(
    controller: LivePreviewController,
    config: LivePreviewConfig,
    renderTarget: YuvRenderTarget,
    viewStartedFlag: AtomicBoolean,
    controllers: Array<LivePreviewController?>,
    index: Int,
    startedDeviceIds: Array<String?>,
    id: String,
    previewPausedForBackground: BooleanArray,
    hasFirstFrame: BooleanArray,
    startupSettled: CompletableDeferred<Unit>,
    previewResumeWatchdogJobs: Array<Job?>,
    logger: Logger,
    context: Context,
    errorDispatched: BooleanArray,
    vm: MultiPreviewViewModel,
) {
    controller.start(
        config = config,
        renderTarget = renderTarget,
        callback = object : LivePreviewController.Callback {
            override fun onFirstFrame() {
                // Late callbacks from a device no longer started in this slot are ignored.
                if (startedDeviceIds[index] == id) {
                    hasFirstFrame[index] = true
                    previewResumeWatchdogJobs.cancelResumeWatchdog(index)
                    // Completing an already completed deferred just returns false, so repeated
                    // frames or errors do no harm.
                    startupSettled.complete(Unit)
                }
            }

            override fun onError(reason: LivePreviewFailureReason) {
                val message = LivePreviewError(reason, null).toUiError()
                if (startedDeviceIds[index] == id) {
                    logger.w(
                        tag = "MultiPreviewRouteEntry",
                        message = "slot.start.error slot=$index message=${message.message.asString(context)}",
                    )
                    // An error also settles startup, so awaiting callers continue even without a
                    // frame.
                    startupSettled.complete(Unit)
                    // Only the first error for this slot is handled while the flag stays set.
                    if (!errorDispatched[index]) {
                        errorDispatched[index] = true
                        previewResumeWatchdogJobs.cancelResumeWatchdog(index)
                        // After a first frame the toast always shows and the view model is not
                        // asked; before it, the toast shows only if onAutoSlotStartFailed returns
                        // false.
                        if (hasFirstFrame[index] || !vm.onAutoSlotStartFailed(index, id)) {
                            ServiceLocator.toaster.show(message.message.asString(context))
                        }
                    }
                }
            }

            override fun onConnecting() {}
        },
    )
    // The view has already started, so the preview keeps running.
    if (viewStartedFlag.get()) return
    // Stop if another controller or device took this slot while start ran.
    if (controllers[index] !== controller || startedDeviceIds[index] != id) return
    // The flag is set before the pause call, marking this slot as paused for background.
    previewPausedForBackground[index] = true
    controller.pausePreviewForBackground().toAppResult()
}
