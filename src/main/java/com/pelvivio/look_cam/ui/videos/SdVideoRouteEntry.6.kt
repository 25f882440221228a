package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun currentVideoItem(item: MutableState<VideoItemUi?>): VideoItemUi? = item.value

/**
 * Returns true only when access was checked here and not found Inaccessible.
 */
internal suspend fun syncSharedSelection(
    model: SdVideoViewModel,
    validateBoundDeviceAccess: suspend (String?) -> DeviceFilterAccessValidation,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    selection: SharedDeviceSelection,
    forceReconnect: Boolean = false,
    manualRefresh: Boolean = false,
    preValidatedAccess: DeviceFilterAccessValidation? = null,
): Boolean {
    val resolution = model.resolveSharedSelection(selection)
    val currentState = model.uiState.value
    val needsSelectionChange =
        currentState.selectedDeviceId != resolution.effectiveDeviceId || forceReconnect
    // A pending change is only consumed when the target device can be validated right now.
    val shouldConsumeSelection = (
            resolution.effectiveDeviceId != null &&
                    resolution.effectiveDeviceId.isNotBlank() &&
                    needsSelectionChange &&
                    !currentState.isDownloading &&
                    !currentState.isEditMode
            ) || !needsSelectionChange
    // A needed change that cannot be checked yet (blank id, download running, edit mode) is left
    // unconsumed and reported as no load.
    if (!shouldConsumeSelection) {
        return false
    }
    // Same condition as the first half of shouldConsumeSelection, so it holds only when the
    // selection actually changes.
    val canValidateAccess =
        resolution.effectiveDeviceId != null &&
                resolution.effectiveDeviceId.isNotBlank() &&
                needsSelectionChange &&
                !currentState.isDownloading &&
                !currentState.isEditMode
    if (canValidateAccess) {
        model.beginSelectionValidation(resolution.effectiveDeviceId, manualRefresh)
    }
    val validation =
        when {
            // A supplied result wins, so validateBoundDeviceAccess is skipped even though
            // beginSelectionValidation may already have run.
            preValidatedAccess != null -> preValidatedAccess
            canValidateAccess -> validateBoundDeviceAccess(resolution.effectiveDeviceId)
            else -> null
        }
    val shouldLoadVideos =
        canValidateAccess && (validation !is DeviceFilterAccessValidation.Inaccessible)
    val selectedDeviceMatchesCurrentResolution =
        !needsSelectionChange &&
                currentState.selectedDeviceId == resolution.effectiveDeviceId
    // With no change, the previous accessibility and error are kept; any other unchecked case
    // counts as accessible.
    val selectedDeviceAccessible =
        when {
            canValidateAccess -> validation !is DeviceFilterAccessValidation.Inaccessible
            selectedDeviceMatchesCurrentResolution -> currentState.selectedDeviceAccessible
            else -> true
        }
    val selectedDeviceError =
        when {
            // Any result other than Inaccessible yields no error message.
            canValidateAccess -> (validation as? DeviceFilterAccessValidation.Inaccessible)?.message
            selectedDeviceMatchesCurrentResolution && !currentState.selectedDeviceAccessible -> currentState.errorMessage
            else -> null
        }
    val sharedSelectionResolution =
        model.applySharedSelection(
            selection = selection,
            selectedDeviceAccessible = selectedDeviceAccessible,
            selectedDeviceError = selectedDeviceError,
            accessValidated = forceReconnect || canValidateAccess,
            preserveListOnFailure = manualRefresh,
        )
    val writeBackSelection = sharedSelectionResolution.writeBackSelection
    // Writing back only when the store differs avoids re-setting an identical selection.
    if (
        writeBackSelection != null &&
        writeBackSelection != sharedDeviceSelectionStore.currentSelection()
    ) {
        sharedDeviceSelectionStore.setSelection(
            selection = writeBackSelection,
            source = sharedSelectionResolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve,
        )
    }
    return shouldLoadVideos
}

private fun retryCurrentSelectionWithValidation(
    scope: CoroutineScope,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    validateBoundDeviceAccess: suspend (String?) -> DeviceFilterAccessValidation,
    model: SdVideoViewModel,
    runValidationSideEffects: suspend (String?) -> DeviceFilterAccessValidation,
    manualRefresh: Boolean,
) {
    scope.launch {
        val retrySelection = sharedDeviceSelectionStore.currentSelection()
        val retryDeviceId = (retrySelection as? SharedDeviceSelection.Device)?.deviceId
        // forceReconnect makes even the same device count as a change. The access check runs first
        // and its result is passed as preValidatedAccess, so runValidationSideEffects is not
        // called inside syncSharedSelection. A non-device selection is checked with a null id.
        syncSharedSelection(
            model = model,
            validateBoundDeviceAccess = runValidationSideEffects,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            selection = retrySelection,
            forceReconnect = true,
            manualRefresh = manualRefresh,
            preValidatedAccess = validateBoundDeviceAccess(retryDeviceId),
        )
    }
}

private fun handleRefresh(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    validateBoundDeviceAccess: suspend (String?) -> DeviceFilterAccessValidation,
    runValidationSideEffects: suspend (String?) -> DeviceFilterAccessValidation,
) {
    // From an error state, refresh re-runs access validation instead of a plain reload.
    if (model.uiState.value.isError) {
        retryCurrentSelectionWithValidation(
            scope = scope,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            validateBoundDeviceAccess = validateBoundDeviceAccess,
            model = model,
            runValidationSideEffects = runValidationSideEffects,
            manualRefresh = true,
        )
    } else {
        model.refresh()
    }
}
