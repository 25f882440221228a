/*
 * Helper functions for a live camera view. They hold no state of their own and work only on the
 * Compose state holders the caller passes in. The chrome visibility helpers share one auto-hide
 * job holder. setFullscreenUi and setChromeVisible both go through scheduleChromeAutoHide, which
 * replaces any pending job with one that hides chrome after a delay if the view is still
 * fullscreen. Preview start failures enter through failPreviewStart. It first lets
 * retryInitialPreviewStartIfNeeded try one automatic restart of a still-pending initial start; if
 * no retry starts, it stops the preview and reports the message to the view model. The fullscreen
 * orientation requests are passed straight to the orientation controller.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.device.LivePreviewUiError
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun pausePreviewHost(
    previewHost: MutableState<DisplayManagerView?>,
    glActive: MutableState<Boolean>,
    reason: String,
) {
    // Returns without touching the view when there is no host or GL is already marked inactive, so
    // repeated calls pause the view at most once until glActive is set true again.
    val view = previewHost.value ?: return
    if (!glActive.value) {
        return
    }

    ServiceLocator.logger.d("LiveViewRouteEntry", "surface.gl.pause reason=$reason view=${System.identityHashCode(view)}")
    // The flag is cleared before onPause, so a second call made during or after this one sees
    // false and returns early.
    glActive.value = false
    view.onPause()
}

internal fun scheduleChromeAutoHide(
    scope: kotlinx.coroutines.CoroutineScope,
    chromeAutoHideJob: MutableState<Job?>,
    isFullscreen: MutableState<Boolean>,
    chromeVisible: MutableState<Boolean>,
) {
    // The earlier timer is cancelled first, so only the most recent call's job can hide chrome.
    // When the view is not fullscreen or chrome is already hidden, no new job is started.
    cancelChromeAutoHide(chromeAutoHideJob)
    if (isFullscreen.value && chromeVisible.value) {
        chromeAutoHideJob.value = scope.launch {
            delay(LIVE_VIEW_CHROME_AUTO_HIDE_MS)
            // Fullscreen is checked again after the delay because the mode may have changed while
            // waiting; chromeVisible is not checked again.
            if (isFullscreen.value) {
                chromeVisible.value = false
            }
        }
    }
}

internal fun navigateUpWithThumbnailRefreshIfNeeded(
    navigationState: LookCamNavigationState,
    route: LiveViewRoute,
    onNavigateUp: () -> Unit,
    thumbnailRefreshNeeded: MutableState<Boolean>,
) {
    // The device list is told that this device's thumbnail changed only when a refresh was
    // flagged, using the graph handle of the route's top-level tab. Navigation up happens in
    // either case, after that notification.
    if (thumbnailRefreshNeeded.value) {
        DeviceListResult.notifyThumbnailChanged(
            navigationState.graphHandle(route.topLevelTab),
            route.deviceId,
        )
    }
    onNavigateUp()
}

internal fun setChromeVisible(
    chromeVisible: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    chromeAutoHideJob: MutableState<Job?>,
    isFullscreen: MutableState<Boolean>,
    visible: Boolean,
) {
    // The state is written before scheduling because scheduleChromeAutoHide only starts a timer
    // when chromeVisible is already true.
    chromeVisible.value = visible
    if (visible) {
        scheduleChromeAutoHide(scope, chromeAutoHideJob, isFullscreen, chromeVisible)
    } else {
        cancelChromeAutoHide(chromeAutoHideJob)
    }
}

internal fun resetChromeAutoHideAfterInteraction(
    isFullscreen: MutableState<Boolean>,
    chromeVisible: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    chromeAutoHideJob: MutableState<Job?>,
) {
    // Interaction only extends a timer that could be running. Outside fullscreen, or with chrome
    // hidden, nothing happens, so this call never shows chrome.
    if (!isFullscreen.value || !chromeVisible.value) {
        return
    }
    scheduleChromeAutoHide(scope, chromeAutoHideJob, isFullscreen, chromeVisible)
}

internal fun setFullscreenUi(
    isFullscreen: MutableState<Boolean>,
    chromeVisible: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    chromeAutoHideJob: MutableState<Job?>,
    fullscreen: Boolean,
    showChrome: Boolean = true,
) {
    // Example: with fullscreen=true while already fullscreen, showChrome=true shows chrome and
    // restarts the timer, while showChrome=false changes nothing at all.
    if (isFullscreen.value == fullscreen) {
        if (fullscreen && showChrome) {
            // Already fullscreen: show chrome again and restart the auto-hide timer.
            setChromeVisible(chromeVisible, scope, chromeAutoHideJob, isFullscreen, true)
        }
        return
    }

    isFullscreen.value = fullscreen
    // Showing chrome after a mode change also asks for auto-hide, which only schedules when the
    // new mode is fullscreen. Leaving fullscreen without chrome cancels the timer so it cannot
    // hide chrome later.
    if (showChrome) {
        setChromeVisible(chromeVisible, scope, chromeAutoHideJob, isFullscreen, true)
    } else if (!fullscreen) {
        // When entering fullscreen without showing chrome, any auto-hide already scheduled is kept.
        cancelChromeAutoHide(chromeAutoHideJob)
    }
}

/**
 * This and the next two wrappers pass straight to the controller and change no local state.
 */
internal fun requestExitFullscreen(controller: PlaybackFullscreenOrientationController) {
    controller.requestExitFullscreen()
}

internal fun requestEnterFullscreen(controller: PlaybackFullscreenOrientationController) {
    controller.requestEnterFullscreen()
}

internal fun syncFullscreenForOrientation(
    controller: PlaybackFullscreenOrientationController,
    orientation: Int,
) {
    controller.syncFullscreenForOrientation(orientation)
}

internal suspend fun publishObservedStatus(
    route: LiveViewRoute,
    model: LiveViewViewModel,
    status: DeviceStatus,
    timestamp: Long,
) {
    val repository = ServiceLocator.deviceRepository
    // Values from the cached observed status take priority. Without one, the 4G flag comes from
    // the stored device detail, and an error loading that detail counts as not 4G.
    val observedStatus = repository.peekObservedStatus(route.deviceId)
    val fallbackTag = when (val detail = repository.loadDeviceDetail(route.deviceId)) {
        is AppResult.Success -> detail.data.isFourGDevice
        is AppResult.Error -> false
    }
    // With no observed status, supportsTimeFlag falls back to false and timeStatus to 0. The
    // update time recorded is the caller's timestamp, not a value read from the repository.
    model.recordObservedStatus(
        status = status,
        isFourGDevice = observedStatus?.isFourGDevice ?: fallbackTag,
        supportsTimeFlag = observedStatus?.supportsTimeFlag ?: false,
        timeStatus = observedStatus?.timeStatus ?: 0,
        statusUpdatedAtMs = timestamp,
    )
}

internal fun fullyStopPreview(
    activity: MainActivity,
    model: LiveViewViewModel,
    owner: LifecycleOwner,
    previewJob: MutableState<Job?>,
    resumeWatchdogJob: MutableState<Job?>,
    initialStartPending: MutableState<Boolean>,
    previewStopping: MutableState<Boolean>,
    surfaceAttached: MutableState<Boolean>,
    thumbnailRefreshNeeded: MutableState<Boolean>,
    previewConfig: MutableState<LivePreviewConfig?>,
    startJob: MutableState<Job?>,
) {
    // All holders are passed on with the fixed reason "fullyStopPreview", so the retry and failure
    // paths below both stop through this one call and log the same reason.
    schedulePreviewStop(
        activity,
        model,
        owner,
        previewJob,
        resumeWatchdogJob,
        initialStartPending,
        previewStopping,
        surfaceAttached,
        thumbnailRefreshNeeded,
        previewConfig,
        startJob,
        "fullyStopPreview",
    )
}

@Suppress("LongParameterList")
internal fun retryInitialPreviewStartIfNeeded(
    route: LiveViewRoute,
    model: LiveViewViewModel,
    initialStartPending: MutableState<Boolean>,
    hostReady: MutableState<Boolean>,
    startInFlight: MutableState<Boolean>,
    thumbnailRefreshNeeded: MutableState<Boolean>,
    previewStopping: MutableState<Boolean>,
    generation: MutableIntState,
    resumeWatchdogJob: MutableState<Job?>,
    previewActive: MutableState<Boolean>,
    surfaceAttached: MutableState<Boolean>,
    restartRequested: MutableState<Boolean>,
    activity: MainActivity,
    owner: LifecycleOwner,
    previewJob: MutableState<Job?>,
    previewConfig: MutableState<LivePreviewConfig?>,
    startJob: MutableState<Job?>,
    surfaceReady: MutableState<Boolean>,
    textureReady: MutableState<Boolean>,
    previewHost: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    reason: String,
    uiError: LivePreviewUiError,
): Boolean {
    // A retry applies only while the initial start is still pending. Because this flag is cleared
    // below, at most one automatic retry happens per pending start.
    if (!initialStartPending.value) {
        return false
    }

    // No retry while the host is not ready, another start is running, a thumbnail refresh is
    // pending or a stop is in progress; the caller then reports the error instead.
    if (!hostReady.value || startInFlight.value || thumbnailRefreshNeeded.value || previewStopping.value) {
        return false
    }

    // An error carrying an observed status of Offline, Connecting or Online is never retried. Any
    // other status value goes on to the message check.
    when (uiError.observedStatus) {
        DeviceStatus.Offline,
        DeviceStatus.Connecting,
        DeviceStatus.Online,
        -> return false

        else -> {
            // Missing PPCS or decoder support is not retried.
            val message = uiError.message
            if (message is UiText.Resource &&
                (message.resId == R.string.live_view_error_ppcs_unavailable ||
                    message.resId == R.string.live_view_error_decoder_unavailable)
            ) {
                return false
            }
        }
    }

    // startInFlight is set before the stop and host recreation, so another failure reaching this
    // function in the meantime returns false at the check above.
    startInFlight.value = true
    initialStartPending.value = false
    ServiceLocator.logger.w(
        "LiveViewRouteEntry",
        "preview.start.autoRetry reason=$reason deviceId=${route.deviceId} " +
            "generation=${generation.intValue}",
    )
    // The watchdog is cancelled, the flags are reset and the model is told of the restart before
    // the full stop and host recreation run.
    cancelPreviewResumeWatchdog(resumeWatchdogJob)
    previewActive.value = false
    surfaceAttached.value = false
    restartRequested.value = true
    model.onPreviewRestarting()
    fullyStopPreview(
        activity = activity,
        model = model,
        owner = owner,
        previewJob = previewJob,
        resumeWatchdogJob = resumeWatchdogJob,
        initialStartPending = initialStartPending,
        previewStopping = previewStopping,
        surfaceAttached = surfaceAttached,
        thumbnailRefreshNeeded = thumbnailRefreshNeeded,
        previewConfig = previewConfig,
        startJob = startJob,
    )
    // The reason passed here is prefixed with "initial.start.failure" so this path can be told
    // apart in logs. Returning true tells failPreviewStart that the failure is handled and the
    // error must not be shown.
    recreatePreviewHost(
        generation,
        previewJob,
        surfaceReady,
        textureReady,
        previewHost,
        renderTarget,
        thumbnailRefreshNeeded,
        "initial.start.failure.$reason",
    )
    return true
}

@Suppress("LongParameterList")
internal fun failPreviewStart(
    route: LiveViewRoute,
    model: LiveViewViewModel,
    initialStartPending: MutableState<Boolean>,
    hostReady: MutableState<Boolean>,
    startInFlight: MutableState<Boolean>,
    thumbnailRefreshNeeded: MutableState<Boolean>,
    previewStopping: MutableState<Boolean>,
    generation: MutableIntState,
    resumeWatchdogJob: MutableState<Job?>,
    previewActive: MutableState<Boolean>,
    surfaceAttached: MutableState<Boolean>,
    restartRequested: MutableState<Boolean>,
    activity: MainActivity,
    owner: LifecycleOwner,
    previewJob: MutableState<Job?>,
    previewConfig: MutableState<LivePreviewConfig?>,
    startJob: MutableState<Job?>,
    surfaceReady: MutableState<Boolean>,
    textureReady: MutableState<Boolean>,
    previewHost: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    reason: String,
    message: com.pelvivio.look_cam.common.ui.UiText,
) {
    // The message is wrapped in a LivePreviewUiError and offered to the retry path first; when a
    // retry starts, nothing reaches the model.
    if (retryInitialPreviewStartIfNeeded(
            route = route,
            model = model,
            initialStartPending = initialStartPending,
            hostReady = hostReady,
            startInFlight = startInFlight,
            thumbnailRefreshNeeded = thumbnailRefreshNeeded,
            previewStopping = previewStopping,
            generation = generation,
            resumeWatchdogJob = resumeWatchdogJob,
            previewActive = previewActive,
            surfaceAttached = surfaceAttached,
            restartRequested = restartRequested,
            activity = activity,
            owner = owner,
            previewJob = previewJob,
            previewConfig = previewConfig,
            startJob = startJob,
            surfaceReady = surfaceReady,
            textureReady = textureReady,
            previewHost = previewHost,
            renderTarget = renderTarget,
            reason = reason,
            uiError = LivePreviewUiError(message),
        )
    ) {
        return
    }

    ServiceLocator.logger.w(
        "LiveViewRouteEntry",
        "preview.start.failed reason=$reason deviceId=${route.deviceId} generation=${generation.intValue}",
    )
    // When no retry was made, the preview is stopped before the error is published to the model.
    fullyStopPreview(
        activity = activity,
        model = model,
        owner = owner,
        previewJob = previewJob,
        resumeWatchdogJob = resumeWatchdogJob,
        initialStartPending = initialStartPending,
        previewStopping = previewStopping,
        surfaceAttached = surfaceAttached,
        thumbnailRefreshNeeded = thumbnailRefreshNeeded,
        previewConfig = previewConfig,
        startJob = startJob,
    )
    model.onPreviewError(message)
}
