/*
 * Tears down the live-view screen when its Compose effect is disposed. It marks the route as no
 * longer resumed, cancels the chrome and preview watchdog timers, pauses the preview host and
 * resyncs the activity's orientation. It then releases the prepared session lease on a background
 * thread, schedules the preview stop and releases the retained preview controller for the route's
 * device. Last, it dismisses the quality dialog, frees the four single-flight guards and clears
 * the surface flags, render target and preview view. All state comes in as MutableState holders
 * shared with the screen, so every write here is visible to other code holding the same holder.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import kotlinx.coroutines.Job

/**
 * Holds no state of its own. Every field is a holder or collaborator passed in by the screen, and
 * dispose only reads and resets them.
 */
internal class LiveViewRouteDisposer(
    private val orientationController: PlaybackFullscreenOrientationController,
    private val activity: MainActivity,
    private val route: LiveViewRoute,
    private val qualityDialogAction: SingleFlightAction,
    private val qualitySwitchAction: SingleFlightAction,
    private val passwordErrorDialogAction: SingleFlightAction,
    private val lockConfirmAction: SingleFlightAction,
    private val routeResumed: MutableState<Boolean>,
    private val hideChromeJob: MutableState<Job?>,
    private val previewStartWatchdogJob: MutableState<Job?>,
    private val previewResumeWatchdogJob: MutableState<Job?>,
    private val previewView: MutableState<DisplayManagerView?>,
    private val glViewResumed: MutableState<Boolean>,
    private val preparedSessionLease: MutableState<PpcsSessionLease?>,
    private val vm: LiveViewViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val currentStartAllowsAutoRetry: MutableState<Boolean>,
    private val previewPausedForBackground: MutableState<Boolean>,
    private val pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    private val hasPreviewFrame: MutableState<Boolean>,
    private val startedConfig: MutableState<LivePreviewConfig?>,
    private val previewLifecycleJob: MutableState<Job?>,
    private val qualityDialog: MutableState<AppDialogHandle?>,
    private val surfaceReady: MutableState<Boolean>,
    private val renderTarget: MutableState<YuvRenderTarget?>,
) : DisposableEffectResult {
    // Compose calls this once, when the owning DisposableEffect leaves composition or its keys
    // change.
    override fun dispose() {
        // Cleared as the very first step, before any other teardown runs.
        routeResumed.value = false
        orientationController.resetForDispose()
        cancelChromeAutoHide(hideChromeJob)
        cancelPreviewStartWatchdog(previewStartWatchdogJob)
        cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
        // The host is paused, labelled "dispose", before the activity's orientation policy is
        // resynced on the next line.
        pausePreviewHost(previewView, glViewResumed, "dispose")
        activity.syncOrientationPolicyWithCurrentRoute()
        // The holder is nulled before the release thread starts, so a later read of
        // preparedSessionLease cannot pick up and release the same lease again. The release runs
        // on a new plain thread, so dispose does not wait for it.
        preparedSessionLease.value?.let { lease ->
            preparedSessionLease.value = null
            Thread {
                ServiceLocator.releaseSessionLease(lease)
            }.start()
        }
        // The watchdog jobs and the preview flags are passed along so the scheduled stop can reset
        // them. The reason label differs from the one given to pausePreviewHost above.
        schedulePreviewStop(
            activity,
            vm,
            lifecycleOwner,
            previewStartWatchdogJob,
            previewResumeWatchdogJob,
            currentStartAllowsAutoRetry,
            previewPausedForBackground,
            pendingResumeAfterSurfaceReady,
            hasPreviewFrame,
            startedConfig,
            previewLifecycleJob,
            "lifecycle.dispose",
        )
        // Keyed by route.deviceId, so only the controller retained for this route's device is
        // released.
        ServiceLocator.releaseRetainedLivePreviewController(
            virtualDeviceId = route.deviceId,
            reason = "liveView.dispose",
        )
        // The handle is dismissed and then nulled, so no stale dialog handle outlives the route.
        qualityDialog.value?.dismiss()
        qualityDialog.value = null
        // All four single-flight guards are released, so a later screen instance can run those
        // actions again.
        qualityDialogAction.release()
        qualitySwitchAction.release()
        passwordErrorDialogAction.release()
        lockConfirmAction.release()
        // The flags are reset to false, so any later use starts from the not-ready, not-resumed
        // state rather than inheriting this route's values.
        surfaceReady.value = false
        glViewResumed.value = false
        pendingResumeAfterSurfaceReady.value = false
        // The render target is cleared before the preview view, and both go through their setters
        // rather than direct writes.
        setRenderTarget(renderTarget, null)
        setPreviewView(previewView, null)
    }
}
