/*
 * Turns taps, long presses, lifecycle events and back presses on the four-slot multi-preview
 * screen into calls on the view model and on per-slot controllers. Per-slot state lives in
 * parallel arrays shared by every function here: jobs, controllers, passwords, flags, timestamps
 * and display views. Slot gestures always select the slot before opening the more menu, toggling
 * exclusive view, picking a device or switching the speaker. Lifecycle events flip the resumed
 * flags first and only then resume, pause or release the controllers, so those steps see the new
 * value. The speaker toggle keeps at most one listening slot, tracked in listeningIndex, and the
 * password dialog checks the input before launching the save.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import android.content.res.Resources
import android.text.InputType
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MultiPreviewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.device.toAppResult
import com.pelvivio.look_cam.ui.dialog.InputDialogRequest
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

// Slot menus, the speaker toggle, the password dialog, the lifecycle and back handling,
// and the small state helpers of the multi-preview route entry.
internal fun showSlotMenu(
    index: Int,
    state: State<MultiPreviewUiState>,
    model: MultiPreviewViewModel,
    scope: CoroutineScope,
    resources: Resources,
    context: Context,
    previewJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    snapshotJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    slotPasswords: Array<String?>,
    slotFlags: BooleanArray,
    startedFlags: BooleanArray,
    stoppedFlags: BooleanArray,
    recordJobs: Array<Job?>,
    listenJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndex: MutableState<Int?>,
    displayViews: Array<DisplayManagerView?>,
    resumed: AtomicBoolean,
    logger: Logger,
    semaphore: Semaphore,
    slotTimestamps: Array<AtomicLong>,
    navigator: LookCamNavigator,
    route: MultiPreviewRoute,
): Boolean {
    // showMoreMenu takes no index, so selecting here is the only way this slot reaches the menu;
    // dropping this call would open the menu for whichever slot was selected before.
    selectSlot(model, index)
    // The Boolean from showMoreMenu is passed straight back unchanged.
    return showMoreMenu(
        model, scope, state, resources, context, previewJobs, speakerJobs, snapshotJobs, controllers,
        slotPasswords, slotFlags, startedFlags, stoppedFlags, recordJobs, listenJobs, activity,
        listeningIndex, displayViews, resumed, logger, semaphore, slotTimestamps, navigator, route,
    )
}

/**
 * Two-tap behaviour for a slot that holds a device: the first tap only selects it, and a tap on
 * the already selected slot opens its menu.
 */
internal fun handleOccupiedSlotClick(
    index: Int,
    state: State<MultiPreviewUiState>,
    model: MultiPreviewViewModel,
    scope: CoroutineScope,
    resources: Resources,
    context: Context,
    previewJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    snapshotJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    slotPasswords: Array<String?>,
    slotFlags: BooleanArray,
    startedFlags: BooleanArray,
    stoppedFlags: BooleanArray,
    recordJobs: Array<Job?>,
    listenJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndex: MutableState<Int?>,
    displayViews: Array<DisplayManagerView?>,
    resumed: AtomicBoolean,
    logger: Logger,
    semaphore: Semaphore,
    slotTimestamps: Array<AtomicLong>,
    navigator: LookCamNavigator,
    route: MultiPreviewRoute,
) {
    // Read from the current state snapshot, so the choice depends on the selection before this
    // tap, not after it.
    val isSelected = uiStateOf(state).selectedIndex == index
    if (isSelected) {
        // The Boolean from showSlotMenu is ignored on this path.
        showSlotMenu(
            index = index,
            state = state,
            model = model,
            scope = scope,
            resources = resources,
            context = context,
            previewJobs = previewJobs,
            speakerJobs = speakerJobs,
            snapshotJobs = snapshotJobs,
            controllers = controllers,
            slotPasswords = slotPasswords,
            slotFlags = slotFlags,
            startedFlags = startedFlags,
            stoppedFlags = stoppedFlags,
            recordJobs = recordJobs,
            listenJobs = listenJobs,
            activity = activity,
            listeningIndex = listeningIndex,
            displayViews = displayViews,
            resumed = resumed,
            logger = logger,
            semaphore = semaphore,
            slotTimestamps = slotTimestamps,
            navigator = navigator,
            route = route,
        )
    } else {
        // Selection only; no menu is shown until the same slot is tapped again.
        selectSlot(model, index)
    }
}

internal fun showSelectedSlotMenu(
    state: State<MultiPreviewUiState>,
    model: MultiPreviewViewModel,
    scope: CoroutineScope,
    resources: Resources,
    context: Context,
    previewJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    snapshotJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    slotPasswords: Array<String?>,
    slotFlags: BooleanArray,
    startedFlags: BooleanArray,
    stoppedFlags: BooleanArray,
    recordJobs: Array<Job?>,
    listenJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndex: MutableState<Int?>,
    displayViews: Array<DisplayManagerView?>,
    resumed: AtomicBoolean,
    logger: Logger,
    semaphore: Semaphore,
    slotTimestamps: Array<AtomicLong>,
    navigator: LookCamNavigator,
    route: MultiPreviewRoute,
): Boolean {
    // Clamps the index into the four slot positions, so -1 becomes 0 and 5 becomes 3, and a menu
    // is always shown for some real slot.
    val selectedIndex = uiStateOf(state).selectedIndex.coerceIn(0, 3)
    return showSlotMenu(
        index = selectedIndex,
        state = state,
        model = model,
        scope = scope,
        resources = resources,
        context = context,
        previewJobs = previewJobs,
        speakerJobs = speakerJobs,
        snapshotJobs = snapshotJobs,
        controllers = controllers,
        slotPasswords = slotPasswords,
        slotFlags = slotFlags,
        startedFlags = startedFlags,
        stoppedFlags = stoppedFlags,
        recordJobs = recordJobs,
        listenJobs = listenJobs,
        activity = activity,
        listeningIndex = listeningIndex,
        displayViews = displayViews,
        resumed = resumed,
        logger = logger,
        semaphore = semaphore,
        slotTimestamps = slotTimestamps,
        navigator = navigator,
        route = route,
    )
}

/**
 * A long press first selects the slot and then toggles exclusive view, so exclusive mode starts on
 * the slot that was pressed.
 */
internal fun onSlotLongPress(
    index: Int,
    model: MultiPreviewViewModel,
    exclusiveState: MutableState<Boolean>,
    uiState: State<MultiPreviewUiState>,
) {
    selectSlot(model, index)
    toggleExclusive(model, exclusiveState, uiState)
}

/**
 * Selects the slot before opening the picker, and also passes the index directly so the picked
 * device is tied to this slot.
 */
internal fun onSlotAddDevice(
    index: Int,
    model: MultiPreviewViewModel,
    resources: Resources,
    scope: CoroutineScope,
    uiState: State<MultiPreviewUiState>,
) {
    selectSlot(model, index)
    showDevicePickerForSlot(resources, model, scope, uiState, index)
}

/**
 * Selecting before toggling keeps the visible selection in line with the slot whose audio changes.
 */
internal fun onSlotSpeakerToggle(
    index: Int,
    model: MultiPreviewViewModel,
    controllers: Array<LivePreviewController?>,
    speakerJobs: Array<Job?>,
    scope: CoroutineScope,
    context: Context,
    listeningIndex: MutableState<Int?>,
) {
    selectSlot(model, index)
    toggleSpeaker(index, controllers, speakerJobs, scope, context, listeningIndex)
}

/**
 * Only acts when exclusive view is on, so this callback can only leave exclusive mode and never
 * enter it.
 */
internal fun onExclusiveToggle(
    exclusiveState: MutableState<Boolean>,
    model: MultiPreviewViewModel,
    uiState: State<MultiPreviewUiState>,
) {
    if (exclusiveState.value) {
        toggleExclusive(model, exclusiveState, uiState)
    }
}

internal fun onLifecycleEvent(
    event: Lifecycle.Event,
    context: Context,
    scope: CoroutineScope,
    activity: MainActivity,
    resumed: AtomicBoolean,
    resumedState: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    pendingDisconnect: MutableState<Boolean>,
    controllers: Array<LivePreviewController?>,
    previewJobs: Array<Job?>,
    slotFlags: BooleanArray,
    startedFlags: BooleanArray,
    stoppedFlags: BooleanArray,
    recordJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    snapshotJobs: Array<Job?>,
    listenJobs: Array<Job?>,
    displayViews: Array<DisplayManagerView?>,
    slotPasswords: Array<String?>,
    slotTimestamps: Array<AtomicLong>,
    listeningIndex: MutableState<Int?>,
    semaphore: Semaphore,
    logger: Logger,
    model: MultiPreviewViewModel,
    uiState: State<MultiPreviewUiState>,
) {
    // Any lifecycle event other than resume, pause and stop is ignored.
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            // Both the Compose state and the atomic flag are set before the controllers are
            // touched, because the resume and start helpers below receive resumed and run after
            // this write.
            resumedState.value = true
            resumed.set(true)
            // Controllers paused for background are brought back first, then slots that are
            // visible get started; both helpers share the same job and flag arrays.
            multiPreviewRouteEntryResumeAllControllersAfterBackground(
                controllers, slotPasswords, slotFlags, previewJobs, slotTimestamps, activity,
                speakerJobs, resumed, logger, context, snapshotJobs, scope, recordJobs, listenJobs,
                startedFlags, stoppedFlags, listeningIndex, displayViews, semaphore, model,
            )
            multiPreviewRouteEntryStartVisibleSlots(
                resumed, visible, uiState, slotPasswords, recordJobs, listenJobs, previewJobs,
                controllers, startedFlags, stoppedFlags, slotFlags, scope, snapshotJobs, speakerJobs,
                activity, listeningIndex, displayViews, logger, semaphore, context, slotTimestamps, model,
            )
        }

        Lifecycle.Event.ON_PAUSE -> {
            // The flags are cleared before pausing, so any code reading resumed during the pause
            // already sees the screen as not in the foreground.
            resumedState.value = false
            resumed.set(false)
            controllers.pauseAllControllersForBackground(
                listenJobs, listeningIndex, recordJobs, slotPasswords, startedFlags,
                stoppedFlags, slotFlags, previewJobs, activity, snapshotJobs, speakerJobs, logger, context,
            )
        }

        Lifecycle.Event.ON_STOP -> {
            // Full release of every controller; the resumed flags are not changed in this branch.
            releaseAllControllers(
                recordJobs, listenJobs, previewJobs, controllers, slotPasswords, startedFlags,
                stoppedFlags, slotFlags, snapshotJobs, speakerJobs, activity, listeningIndex,
                pendingDisconnect, visible,
            )
        }

        else -> Unit
    }
}

/**
 * Wraps handleBackPressed with closures that clear exclusive mode or request leaving fullscreen
 * through requestExitOrientationFullscreen.
 */
internal fun backPressedAction(
    activity: MainActivity,
    exclusiveState: MutableState<Boolean>,
    pendingRestoreSensorOrientation: MutableState<Boolean>,
    isImmersiveFullscreen: Boolean,
    onNavigateUp: () -> Unit,
) {
    handleBackPressed(
        activity = activity,
        isExclusive = exclusiveState.value,
        isImmersiveFullscreen = isImmersiveFullscreen,
        onExitExclusive = { exclusiveState.value = false },
        onExitFullscreen = { requestExitOrientationFullscreen(activity, pendingRestoreSensorOrientation) },
        onNavigateUp = onNavigateUp,
    )
}

/**
 * Same handling as backPressedAction: identical arguments and closures passed to
 * handleBackPressed.
 */
internal fun backPressedFromEntry(
    activity: MainActivity,
    exclusiveState: MutableState<Boolean>,
    pendingRestoreSensorOrientation: MutableState<Boolean>,
    isImmersiveFullscreen: Boolean,
    onNavigateUp: () -> Unit,
) {
    handleBackPressed(
        activity = activity,
        isExclusive = exclusiveState.value,
        isImmersiveFullscreen = isImmersiveFullscreen,
        onExitExclusive = { exclusiveState.value = false },
        onExitFullscreen = { requestExitOrientationFullscreen(activity, pendingRestoreSensorOrientation) },
        onNavigateUp = onNavigateUp,
    )
}

/**
 * Unlike the ON_STOP branch of onLifecycleEvent, this clears the resumed flags itself before
 * releasing, so it leaves a consistent state even when no pause came first.
 */
internal fun onStopCleanup(
    activity: MainActivity,
    resumed: AtomicBoolean,
    resumedState: MutableState<Boolean>,
    controllers: Array<LivePreviewController?>,
    previewJobs: Array<Job?>,
    recordJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    snapshotJobs: Array<Job?>,
    listenJobs: Array<Job?>,
    displayViews: Array<DisplayManagerView?>,
    slotPasswords: Array<String?>,
    listeningIndex: MutableState<Int?>,
    pendingDisconnect: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    slotFlags: BooleanArray,
    startedFlags: BooleanArray,
    stoppedFlags: BooleanArray,
) {
    resumedState.value = false
    resumed.set(false)
    releaseAllControllers(
        recordJobs, listenJobs, previewJobs, controllers, slotPasswords, startedFlags,
        stoppedFlags, slotFlags, snapshotJobs, speakerJobs, activity, listeningIndex,
        pendingDisconnect, visible,
    )
    // Drop the remaining DisplayManagerView references
    for (i in 0 until 4) {
        // Each view gets one requestFrameRender call before its reference is dropped; empty
        // entries are skipped by the safe call.
        displayViews[i]?.requestFrameRender()
        displayViews[i] = null
    }
}

/**
 * Each back press is used by at most one layer, checked in order: an open dialog, then exclusive
 * view, then immersive fullscreen, and only when none of them applies does it navigate up.
 */
private inline fun handleBackPressed(
    activity: MainActivity,
    isExclusive: Boolean,
    isImmersiveFullscreen: Boolean,
    onExitExclusive: () -> Unit,
    onExitFullscreen: () -> Unit,
    onNavigateUp: () -> Unit,
) {
    // When consumeDialogBackIfNeeded returns true the press is used up here, so exclusive and
    // fullscreen stay as they are.
    if (consumeDialogBackIfNeeded(activity)) {
        return
    }
    if (isExclusive) {
        onExitExclusive()
        return
    }
    if (isImmersiveFullscreen) {
        onExitFullscreen()
        return
    }
    onNavigateUp()
}

internal fun toggleSpeaker(
    index: Int,
    controllers: Array<LivePreviewController?>,
    speakerJobs: Array<Job?>,
    scope: CoroutineScope,
    context: Context,
    listeningIndex: MutableState<Int?>,
) {
    // An index with no controller, out of range or released, does nothing.
    val controller = controllers.getOrNull(index) ?: return
    // While an earlier toggle for this slot is still running, further taps are ignored instead of
    // starting a second job.
    if (speakerJobs[index]?.isActive == true) return

    speakerJobs[index] = scope.launch {
        // Computed inside the coroutine, so it uses listeningIndex at run time; for example with
        // listeningIndex 2, tapping slot 2 gives false and turns listening off.
        val shouldEnableListening = listeningIndex.value != index
        if (shouldEnableListening) {
            // Only one slot listens at a time; for example with listeningIndex 1 and a tap on slot
            // 2, slot 1 is switched off first and then slot 2 is switched on.
            listeningIndex.value?.let { previousIndex ->
                val previousController = controllers.getOrNull(previousIndex)
                // A previous slot whose controller is gone is not called, but its index is still
                // cleared below.
                if (previousController != null) {
                    when (val disableResult = previousController.setListening(false).toAppResult()) {
                        is AppResult.Success -> Unit
                        is AppResult.Error -> {
                            ServiceLocator.toaster.show(disableResult.message.asString(context))
                            // If switching off the previous slot fails, the whole toggle stops:
                            // listeningIndex keeps its old value and the new slot is not switched
                            // on.
                            return@launch
                        }
                    }
                }
                // Clears the old index before enabling the new slot, so a failure in the next step
                // leaves no slot marked as listening.
                setListeningIndex(listeningIndex, null)
            }
        }
        val result = controller.setListening(shouldEnableListening).toAppResult()
        when (result) {
            is AppResult.Success -> {
                // On success listeningIndex becomes this slot when enabling, or null when
                // disabling; on error it keeps the value it had before the call.
                setListeningIndex(listeningIndex, if (shouldEnableListening) index else null)
            }
            is AppResult.Error -> {
                ServiceLocator.toaster.show(result.message.asString(context))
            }
        }
    }
}

/**
 * Reads the state's current value at the moment of the call.
 */
internal fun uiStateOf(state: State<MultiPreviewUiState>) = state.value

internal fun showPasswordErrorDialog(
    resources: Resources,
    scope: CoroutineScope,
    navigator: LookCamNavigator,
    context: Context,
    capturedUid: String,
) {
    // All texts come from string resources, and the input field masks what is typed.
    ServiceLocator.dialogService.showInput(
        InputDialogRequest(
            title = resources.getString(R.string.password_error_dialog_title),
            message = resources.getString(R.string.password_error_dialog_message),
            positiveText = resources.getString(R.string.password_error_dialog_confirm_save),
            negativeText = resources.getString(R.string.global_cancel),
            inputHint = resources.getString(R.string.password_error_dialog_password_hint),
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            // An invalid password keeps the dialog open; a valid one is saved.
            onPositiveIntercept = { input ->
                isInvalidPassword(resources, input) ||
                    run { onPasswordConfirmed(scope, capturedUid, navigator, context, input); false }
            },
        ),
    )
}

/**
 * Length is counted after trimming, so "  ab " counts as 2 and is rejected with a toast, while
 * "abcd" passes.
 */
internal fun isInvalidPassword(resources: Resources, input: String): Boolean {
    // Fewer than 4 characters after trimming is rejected.
    if (input.trim().length < 4) {
        ServiceLocator.toaster.show(resources.getString(R.string.device_add_pwd_invalid))
        return true
    }
    return false
}

internal fun onPasswordConfirmed(
    scope: CoroutineScope,
    capturedUid: String,
    navigator: LookCamNavigator,
    context: Context,
    input: String,
) {
    // Trimmed again here so the saved password is exactly the text that passed isInvalidPassword.
    val trimmed = input.trim()
    // The update runs in a coroutine, so the dialog callback returns at once and does not wait for
    // the save or the navigation.
    scope.launch {
        updatePasswordAndNavigate(capturedUid, trimmed, navigator, context)
    }
}

internal fun showMoreMenuFromSlot(
    model: MultiPreviewViewModel,
    scope: CoroutineScope,
    state: State<MultiPreviewUiState>,
    resources: Resources,
    context: Context,
    previewJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    snapshotJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    slotPasswords: Array<String?>,
    slotFlags: BooleanArray,
    startedFlags: BooleanArray,
    stoppedFlags: BooleanArray,
    recordJobs: Array<Job?>,
    listenJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndex: MutableState<Int?>,
    displayViews: Array<DisplayManagerView?>,
    resumed: AtomicBoolean,
    logger: Logger,
    semaphore: Semaphore,
    slotTimestamps: Array<AtomicLong>,
    navigator: LookCamNavigator,
    route: MultiPreviewRoute,
) {
    // Passes all arguments on unchanged and discards the Boolean that showMoreMenu returns.
    showMoreMenu(
        model, scope, state, resources, context, previewJobs, speakerJobs, snapshotJobs, controllers,
        slotPasswords, slotFlags, startedFlags, stoppedFlags, recordJobs, listenJobs, activity,
        listeningIndex, displayViews, resumed, logger, semaphore, slotTimestamps, navigator, route,
    )
}

/**
 * Every listening index change in this file goes through this helper.
 */
internal fun setListeningIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
