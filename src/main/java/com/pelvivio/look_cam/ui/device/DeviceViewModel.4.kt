package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlightCatching
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class DeviceViewModel internal constructor(
    private val repository: DeviceRepository,
    private val deviceUsageStore: DeviceUsageStore,
    private val reviewPromptTracker: ReviewPromptTracker,
    private val nowProvider: () -> Long,
    private val statusRefreshDispatcher: CoroutineDispatcher,
) : BaseViewModel<DeviceUiState>(DeviceUiState()) {
    private var statusJob: Job? = null

    /**
     * Kept so the next load can cancel an import that is still running.
     */
    private var lanImportJob: Job? = null

    private val refreshAction = SingleFlightAction()

    /**
     * Keyed by deviceId and replaced on every load. It is empty when the stored times cannot be
     * read.
     */
    private var lastPreviewAtByDevice: Map<String, Long> = emptyMap()

    // Toggles between time status 1 and 2; a status outside those falls back, then defaults to 2.
    private fun resolveNextTimeFlagStatus(
        currentTimeStatus: Int,
        fallbackTimeStatus: Int,
    ): Int {
        val baseline = when (currentTimeStatus) {
            1,
            2,
            -> currentTimeStatus
            else -> when (fallbackTimeStatus) {
                1,
                2,
                -> fallbackTimeStatus
                else -> 2
            }
        }
        // Worked values: current 1 gives 2, current 2 gives 1, current 0 with fallback 1 gives 2,
        // and current 0 with fallback 0 falls to baseline 2 and gives 1.
        return if (baseline == 1) {
            2
        } else {
            1
        }
    }

    private suspend fun syncTimeFlagState(
        deviceId: String,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        resolvedStatus: DeviceStatus,
    ) {
        val observedAtMs = nowProvider()
        updateDeviceRowTimeFlag(
            deviceId = deviceId,
            resolvedStatus = resolvedStatus,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = observedAtMs,
        )
        // The row and the repository snapshot share one timestamp, so both record the same
        // observation time. A device missing from the current rows is recorded with isFourGDevice
        // false.
        repository.recordObservedStatus(
            deviceId = deviceId,
            snapshot = DeviceStatusSnapshot(
                status = resolvedStatus,
                isFourGDevice = uiState.value.devices.firstOrNull { it.deviceId == deviceId }?.isFourGDevice ?: false,
                supportsTimeFlag = supportsTimeFlag,
                timeStatus = timeStatus,
                statusUpdatedAtMs = observedAtMs,
            ),
        )
    }

    private fun updateDeviceRowTimeFlag(
        deviceId: String,
        resolvedStatus: DeviceStatus,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long,
    ) {
        setState { state ->
            var changed = false
            val rows = state.devices.map { row ->
                if (row.deviceId != deviceId ||
                    row.resolvedStatus == resolvedStatus &&
                    row.supportsTimeFlag == supportsTimeFlag &&
                    row.timeStatus == timeStatus &&
                    row.statusUpdatedAtMs == statusUpdatedAtMs
                ) {
                    return@map row
                }
                changed = true
                row.toResolvedStatusRowUi(
                    status = resolvedStatus,
                    statusUpdatedAtMs = statusUpdatedAtMs,
                    isFourGDevice = row.isFourGDevice,
                    supportsTimeFlag = supportsTimeFlag,
                    timeStatus = timeStatus,
                    statusPhase = row.statusPhase,
                )
            }
            // Only re-sort and publish a new state when a row really changed. An unknown deviceId
            // or identical values leave the state untouched.
            if (changed) {
                state.copy(devices = sortDeviceRowsForHome(rows))
            } else {
                state
            }
        }
    }

    private fun loadDevices(
        isRefresh: Boolean,
        forceLanImport: Boolean,
        statusRefreshReason: StatusRefreshReason,
    ): Job = launchSingleFlightCatching(scope = viewModelScope, action = refreshAction, onError = ::loadDevicesFailureHandler) {
        // Cancel the previous status refresh and LAN import before loading, so work started for an
        // older device list cannot write into the new one.
        statusJob?.cancel()
        lanImportJob?.cancel()
        val remoteDevices = loadDevicesInternal(isRefresh = isRefresh)
        refreshDeviceStatuses(
            devices = remoteDevices,
            reason = statusRefreshReason,
        )
        lanImportJob = launchLanImport(
            force = forceLanImport,
            existingDevices = remoteDevices,
        )
    }

    private suspend fun bootstrapWithPreloadedDevices(devices: List<Device>) {
        // Read before the loading state is set, so statuses already on screen carry over to the
        // preloaded devices.
        val existingRows = uiState.value.devices.associateBy { it.deviceId }
        setState {
            it.copy(
                isLoading = true,
                isScanning = false,
                errorMessage = null,
            )
        }
        // Read on the status refresh dispatcher. A failed read falls back to an empty map instead
        // of failing the load.
        lastPreviewAtByDevice = withContext(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.readLastPreviewTimes() }.getOrDefault(emptyMap())
        }
        val displayedDevices = devices.map { device ->
            device.mergeDisplayedStatus(existingRows[device.deviceId])
        }
        if (displayedDevices.isNotEmpty()) {
            reviewPromptTracker.recordDevicePresent(nowProvider())
        }
        val displayedRows = sortDeviceRowsForHome(
            displayedDevices.map { device ->
                device.toInitialRowUi(existingRows[device.deviceId])
            },
        )
        setState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isScanning = false,
                errorMessage = null,
                devices = displayedRows,
            )
        }
        // Devices are reordered to match the sorted rows, so status refresh walks them in the
        // order they are displayed.
        val refreshedDevices = reorderDevicesToDisplayedOrder(
            devices = displayedDevices,
            rows = displayedRows,
        )
        refreshDeviceStatuses(
            devices = refreshedDevices,
            reason = StatusRefreshReason.InitialAutoLoad,
        )
        lanImportJob = launchLanImport(
            force = false,
            existingDevices = refreshedDevices,
        )
    }

    private suspend fun loadDevicesInternal(isRefresh: Boolean): List<Device> {
        // Captured before any setState, so previously shown statuses can be merged into the
        // freshly loaded devices.
        val existingRows = uiState.value.devices.associateBy { it.deviceId }
        // A user refresh shows the refreshing indicator instead of the full loading state.
        if (isRefresh) {
            setState {
                it.copy(
                    isRefreshing = true,
                    isScanning = false,
                    errorMessage = null,
                )
            }
        } else {
            val currentDevices = uiState.value.devices
            // A full loading indicator is shown only when the list is empty. Existing rows stay
            // visible without a spinner.
            if (currentDevices.isEmpty()) {
                setState {
                    it.copy(
                        isLoading = true,
                        isScanning = false,
                        errorMessage = null,
                    )
                }
            } else {
                setState {
                    it.copy(
                        isScanning = false,
                        errorMessage = null,
                    )
                }
            }
        }

        lastPreviewAtByDevice = withContext(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.readLastPreviewTimes() }.getOrDefault(emptyMap())
        }

        return when (val result = repository.loadDevices()) {
            is AppResult.Success -> {
                val decoratedDevices = result.data.map { device ->
                    device.mergeDisplayedStatus(existingRows[device.deviceId])
                }
                if (decoratedDevices.isNotEmpty()) {
                    reviewPromptTracker.recordDevicePresent(nowProvider())
                }
                val displayedRows = sortDeviceRowsForHome(
                    decoratedDevices.map { device ->
                        device.toInitialRowUi(existingRows[device.deviceId])
                    },
                )
                setState {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isScanning = false,
                        errorMessage = null,
                        devices = displayedRows,
                    )
                }
                reorderDevicesToDisplayedOrder(
                    devices = decoratedDevices,
                    rows = displayedRows,
                )
            }
            is AppResult.Error -> {
                // Rows are already on screen, so they stay and the error is shown only as a toast.
                // With no rows, the message also goes into errorMessage for the empty screen.
                if (uiState.value.devices.isNotEmpty()) {
                    setState {
                        it.copy(
                            isRefreshing = false,
                            isScanning = false,
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                    // On failure an empty list is returned, so the status refresh and LAN import
                    // that follow are handed no devices.
                    emptyList()
                } else {
                    setState {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isScanning = false,
                            errorMessage = result.message,
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                    emptyList()
                }
            }
        }
    }

    private companion object
}
