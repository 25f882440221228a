package com.pelvivio.look_cam.ui.videos

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import kotlinx.coroutines.launch

/**
 * Shows cloud storage videos in mode 0 and SD card videos otherwise, starting the matching view
 * model on each switch and on every return to the foreground.
 */
@Composable
internal fun SdVideoRouteEntry(
    sharedSelectionStore: SharedDeviceSelectionStore,
    deviceAccessValidator: DeviceAccessValidator,
) {
    // The cast throws if this route is hosted by any activity other than MainActivity.
    val activity = LocalContext.current as MainActivity
    val context = LocalContext.current
    val resources = context.resources
    val lifecycleOwner = LocalLifecycleOwner.current
    val sdVideoViewModel = activity.sdVideoViewModel
    val cloudStorageViewModel = activity.cloudStorageViewModel
    val sdVideoUiState = sdVideoViewModel.uiState.collectAsStateWithLifecycle()
    val cloudStorageUiState = cloudStorageViewModel.uiState.collectAsStateWithLifecycle()
    // Held with remember, not saved state, so every new composition starts again in mode 0.
    val selectedSdMode = remember { mutableIntStateOf(0) }
    val unsafeScope = rememberCoroutineScope()
    val singleFlightAction = remember { SingleFlightAction() }

    BackHandler(enabled = sdVideoUiState.value.isEditMode) {
        // An open dialog takes the back press before edit mode is left.
        if (consumeDialogBackIfNeeded(activity)) {
            return@BackHandler
        }
        sdVideoViewModel.exitEditMode()
    }

    DisposableEffect(lifecycleOwner) {
        // The mode is read when the event arrives, so a later mode switch is honoured without
        // registering the observer again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // Mode 0 shows cloud storage, any other mode the SD card.
                if (selectedSdMode.intValue == 0) {
                    cloudStorageViewModel.onStart()
                } else {
                    sdVideoViewModel.onStart()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // A mode switch does not produce ON_START, so the newly shown view model is started here
    // directly.
    val onSelectSdMode = remember(cloudStorageViewModel, sdVideoViewModel) {
        { mode: Int ->
            selectedSdMode.intValue = mode
            if (mode == 0) {
                cloudStorageViewModel.onStart()
            } else {
                sdVideoViewModel.onStart()
            }
        }
    }
    if (selectedSdMode.intValue == 0) {
        val uiState = cloudStorageUiState.value
        val onStartSelectedDeviceLive = remember(unsafeScope, singleFlightAction, context, resources, cloudStorageViewModel, sharedSelectionStore) {
            {
                unsafeScope.launch {
                    singleFlightAction.run {
                        // A failed listing is handled like an empty one: the toast is shown and no
                        // live view starts.
                        val cloudDevices = cloudStorageViewModel.listStorageDevices().getOrElse { emptyList() }
                        if (cloudDevices.isEmpty()) {
                            context.showLoadFailureToast(
                                resources = resources,
                                titleResource = R.string.no_bound_device,
                                messageResource = R.string.bind_device_first,
                            )
                            return@run
                        }
                        val selectedDeviceId = cloudStorageViewModel.selectedDeviceUid
                        // A stored selection that is no longer listed falls back to the first
                        // device, and the view model is told before live starts.
                        var selectedDevice = cloudDevices.firstOrNull { it.device_uid == selectedDeviceId }
                        if (selectedDevice == null) {
                            selectedDevice = cloudDevices.first()
                            cloudStorageViewModel.onSelectDevice(selectedDevice.device_uid)
                        }
                        // The shared store is updated before live starts, using the camera id it
                        // already holds for this device.
                        sharedSelectionStore.onSelectionChanged(
                            deviceId = selectedDevice.device_uid,
                            cameraId = sharedSelectionStore.cameraIdFor(selectedDevice.device_uid),
                        )
                        cloudStorageViewModel.startSelectedDeviceLive()
                    }
                }
                // Returns Unit rather than the launched Job, so the lambda's type is () -> Unit.
                Unit
            }
        }
        EmbeddedCloudStorageVideosContent(
            uiState = uiState,
            viewModel = cloudStorageViewModel,
            sharedSelectionStore = sharedSelectionStore,
            onStartSelectedDeviceLive = onStartSelectedDeviceLive,
        )
    } else {
        val state = sdVideoUiState.value
        val validateSdSelection = remember<suspend (String) -> Boolean>(deviceAccessValidator) {
            deviceAccessValidator::validateSdSelection
        }
        val validateSdSelectionQuietly = remember<suspend (String) -> Boolean>(deviceAccessValidator) {
            { deviceId ->
                deviceAccessValidator.validateSdSelection(
                    deviceId = deviceId,
                    warnIfMissing = false,
                )
            }
        }
        val showCloudVideos = remember(onSelectSdMode) {
            { onSelectSdMode(0) }
        }
        val refreshSdVideos = remember(sdVideoViewModel) {
            sdVideoViewModel::refresh
        }
        // The explicit type keeps the launched Job from becoming the lambda's result.
        val deleteSelectedSdVideos = remember<() -> Unit>(sdVideoViewModel, resources, unsafeScope) {
            {
                unsafeScope.launch {
                    sdVideoViewModel.deleteSelectedVideos(resources)
                }
            }
        }
        SdVideoListRouteContent(
            viewModel = sdVideoViewModel,
            state = state,
            sharedSelectionStore = sharedSelectionStore,
            validateSdSelection = validateSdSelection,
            validateSdSelectionQuietly = validateSdSelectionQuietly,
            onShowCloudVideos = showCloudVideos,
            onRefresh = refreshSdVideos,
            onDeleteSelected = deleteSelectedSdVideos,
        )
    }
}
