/*
 * Wires the multi-preview route's per-slot preview state: each slot index addresses the same
 * position in many shared arrays (views, controllers, jobs, first-frame and error flags, frame
 * times). A created preview view is stored and configured first, then the slots are synced and the
 * visible ones are started. Exclusive mode and slot selection are simple state writes. Opening
 * fullscreen launches a coroutine that tears the selected slot down, waits a bounded time for its
 * release job, and only then navigates to the live view for that device.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MultiPreviewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.ranges.coerceIn

// Slot rendering, preview host wiring, exclusive mode toggling and opening a slot
// in fullscreen for the multi-preview route.
internal fun render(
    startedFlag: AtomicBoolean,
    startedDeviceIds: Array<String?>,
    exclusiveState: MutableState<Boolean>,
    speakerJobs: Array<Job?>,
    startJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    watchdogFired: BooleanArray,
    scope: CoroutineScope,
    releaseJobs: Array<Job?>,
    previewResumeWatchdogJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndexState: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    logger: Logger,
    semaphore: Semaphore,
    context: Context,
    lastFrameTimes: Array<AtomicLong>,
    model: MultiPreviewViewModel,
    uiState: MultiPreviewUiState,
) {
    // Of the UI state, only its slot list is passed on, together with every shared per-slot array,
    // so the syncing step works on the same arrays as the start and teardown code.
    multiPreviewRouteEntrySyncSlots(
        startedFlag,
        startedDeviceIds,
        exclusiveState,
        speakerJobs,
        startJobs,
        lifecycleJobs,
        controllers,
        hasFirstFrame,
        errorDispatched,
        watchdogFired,
        scope,
        releaseJobs,
        previewResumeWatchdogJobs,
        activity,
        listeningIndexState,
        previewViews,
        logger,
        semaphore,
        context,
        lastFrameTimes,
        model,
        uiState.slots,
    )
}

/**
 * Sets the host up to show one stream in a single-cell layout, with video gestures and touch
 * handling enabled.
 */
internal fun configurePreviewHost(view: DisplayManagerView) {
    view.setDisplayNum(1)
    view.setLayout(1)
    view.setExclusive(true)
    view.setVideoGestureEnabled(true)
    view.setTouchHandlingEnabled(true)
    // Both focus flags are cleared, so the host cannot take focus by key or by touch while touch
    // and gestures stay enabled.
    view.isFocusable = false
    view.isFocusableInTouchMode = false
}

internal fun onPreviewCreated(
    previewViews: Array<DisplayManagerView?>,
    uiState: State<MultiPreviewUiState>,
    startedFlag: AtomicBoolean,
    startedDeviceIds: Array<String?>,
    exclusiveState: MutableState<Boolean>,
    speakerJobs: Array<Job?>,
    startJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    watchdogFired: BooleanArray,
    scope: CoroutineScope,
    releaseJobs: Array<Job?>,
    previewResumeWatchdogJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndexState: MutableState<Int?>,
    logger: Logger,
    semaphore: Semaphore,
    context: Context,
    lastFrameTimes: Array<AtomicLong>,
    model: MultiPreviewViewModel,
    viewIndex: Int,
    view: DisplayManagerView,
) {
    // The view is stored before rendering and starting, so those steps can find this slot's
    // surface in previewViews.
    previewViews[viewIndex] = view
    configurePreviewHost(view)

    render(
        startedFlag = startedFlag,
        startedDeviceIds = startedDeviceIds,
        exclusiveState = exclusiveState,
        speakerJobs = speakerJobs,
        startJobs = startJobs,
        lifecycleJobs = lifecycleJobs,
        controllers = controllers,
        hasFirstFrame = hasFirstFrame,
        errorDispatched = errorDispatched,
        watchdogFired = watchdogFired,
        scope = scope,
        releaseJobs = releaseJobs,
        previewResumeWatchdogJobs = previewResumeWatchdogJobs,
        activity = activity,
        listeningIndexState = listeningIndexState,
        previewViews = previewViews,
        logger = logger,
        semaphore = semaphore,
        context = context,
        lastFrameTimes = lastFrameTimes,
        model = model,
        uiState = uiStateOf(uiState),
    )

    // Runs after the sync, with the live State rather than a snapshot, so starting uses the newest
    // slot assignment.
    multiPreviewRouteEntryStartVisibleSlots(
        startedFlag,
        exclusiveState,
        uiState,
        startedDeviceIds,
        speakerJobs,
        startJobs,
        lifecycleJobs,
        controllers,
        hasFirstFrame,
        errorDispatched,
        watchdogFired,
        scope,
        releaseJobs,
        previewResumeWatchdogJobs,
        activity,
        listeningIndexState,
        previewViews,
        logger,
        semaphore,
        context,
        lastFrameTimes,
        model,
    )
}

internal fun onPreviewReleased(
    previewViews: Array<DisplayManagerView?>,
    viewIndex: Int,
    view: DisplayManagerView,
) {
    // The identity check keeps a late release of an older view from clearing a newer view already
    // stored at the same index.
    if (previewViews[viewIndex] !== view) return
    previewViews[viewIndex] = null
}

internal fun selectSlot(model: MultiPreviewViewModel, index: Int) {
    model.selectIndex(index)
}

internal fun toggleExclusive(
    model: MultiPreviewViewModel,
    exclusiveState: MutableState<Boolean>,
    uiState: State<MultiPreviewUiState>,
) {
    val current = exclusiveState.value
    val next = !current
    // Only turning exclusive mode on needs a device: if the selected slot's id is null or only
    // spaces, it trims to blank and the value stays false. Turning it off is always allowed.
    if (next && model.slotDeviceId(uiStateOf(uiState).selectedIndex).orEmpty().trim().isBlank()) return
    exclusiveState.value = next
}

internal fun requestExitOrientationFullscreen(
    activity: MainActivity,
    pendingRestoreSensorOrientation: MutableState<Boolean>,
) {
    // This does nothing when sensor portrait is already requested, so the restore flag is set
    // only when an orientation change is actually requested. The flag is written before the
    // orientation is requested.
    if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) return
    pendingRestoreSensorOrientation.value = true
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
}

/**
 * Returns true when no release job is recorded for the slot, or when that job finishes within
 * FULLSCREEN_HANDOFF_WAIT_MS. It returns false on timeout.
 */
internal suspend fun prepareSlotForFullscreenNavigation(
    speakerJobs: Array<Job?>,
    startJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    startedDeviceIds: Array<String?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    releaseJobs: Array<Job?>,
    listeningIndexState: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    activity: MainActivity,
    previewResumeWatchdogJobs: Array<Job?>,
    index: Int,
    deviceId: String,
): Boolean {
    // The speaker job is stopped first, and the listening index is cleared only if this slot was
    // the one being listened to.
    speakerJobs[index]?.cancel()
    speakerJobs[index] = null
    if (listeningIndexState.value == index) {
        setListeningIndex(listeningIndexState, null)
    }

    // The start job is cancelled and handed on to releaseController, so the release can take its
    // state into account.
    val tryStopJob = startJobs[index]
    tryStopJob?.cancel()
    startJobs[index] = null

    // The lifecycle job and the controller are taken out of the arrays before release, so other
    // code reading those arrays no longer sees them for this slot.
    val lifecycleJob = lifecycleJobs[index]
    lifecycleJobs[index] = null

    val controller = controllers[index]
    controllers[index] = null
    // Resetting the started id and the first-frame and error flags lets the slot start fresh
    // later.
    startedDeviceIds[index] = null
    hasFirstFrame[index] = false
    errorDispatched[index] = false

    // Clearing the display and requesting a render blanks the surface. Failures here are swallowed
    // so they cannot stop the release below.
    runCatching {
        previewViews.getOrNullSurface(index)?.currentDisplay()?.clear()
        previewViews.getOrNullSurface(index)?.requestFrameRender()
    }

    // releaseController is expected to record any release work in releaseJobs[index], which is
    // read right after.
    releaseController(
        lifecycleJobs,
        releaseJobs,
        activity,
        previewResumeWatchdogJobs,
        index,
        controller,
        tryStopJob,
        lifecycleJob,
    )

    // Wait briefly for the release to finish before the slot is reused in fullscreen.
    val job = releaseJobs[index] ?: return true
    // withTimeoutOrNull yields null when the join is not done in time, and the elvis turns that
    // into false.
    return withTimeoutOrNull(FULLSCREEN_HANDOFF_WAIT_MS) {
        job.join()
        true
    } ?: false
}

/**
 * Shows a toast and does nothing more when the selected slot has no device. Otherwise the slot is
 * prepared off the caller and navigation happens only after a successful preparation.
 */
internal fun openSelectedFullscreen(
    model: MultiPreviewViewModel,
    resources: Resources,
    scope: CoroutineScope,
    uiState: State<MultiPreviewUiState>,
    navigator: LookCamNavigator,
    route: MultiPreviewRoute,
    speakerJobs: Array<Job?>,
    startJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    startedDeviceIds: Array<String?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    releaseJobs: Array<Job?>,
    listeningIndexState: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    activity: MainActivity,
    previewResumeWatchdogJobs: Array<Job?>,
) {
    // The index is clamped into the four slot positions, e.g. a selectedIndex of 5 becomes 3 and
    // −1 becomes 0.
    val index = uiStateOf(uiState).selectedIndex.coerceIn(0, 3)
    val deviceId = model.slotDeviceId(uiStateOf(uiState).selectedIndex).orEmpty().trim()
    if (deviceId.isBlank()) {
        ServiceLocator.toaster.show(resources.getString(R.string.multi_preview_no_device))
        return
    }
    // Launched because preparing may suspend while waiting for the release job.
    scope.launch {
        val prepared = prepareSlotForFullscreenNavigation(
            speakerJobs = speakerJobs,
            startJobs = startJobs,
            lifecycleJobs = lifecycleJobs,
            controllers = controllers,
            startedDeviceIds = startedDeviceIds,
            hasFirstFrame = hasFirstFrame,
            errorDispatched = errorDispatched,
            releaseJobs = releaseJobs,
            listeningIndexState = listeningIndexState,
            previewViews = previewViews,
            activity = activity,
            previewResumeWatchdogJobs = previewResumeWatchdogJobs,
            index = index,
            deviceId = deviceId,
        )
        // When the release did not finish in time, a generic failure toast is shown and navigation
        // is skipped, so the fullscreen view does not open on a slot that is still being released.
        if (!prepared) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
            return@launch
        }
        navigator.navigate(
            LiveViewRoute(
                route.topLevelTab,
                deviceId,
            )
        )
    }
}
