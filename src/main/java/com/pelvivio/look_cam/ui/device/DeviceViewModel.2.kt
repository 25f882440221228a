package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class DeviceViewModel(
    private val repository: DeviceRepository,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val statusRefreshDispatcher: CoroutineDispatcher = Dispatchers.IO,
    knownStatuses: Map<String, DeviceStatusSnapshot> = emptyMap(),
) : BaseViewModel<DeviceUiState>(DeviceUiState()) {

    private var statusJob: Job? = null
    private var observedStatusJob: Job? = null

    private fun beginPreviewEntryUpdate(
        pendingStatusRefresh: Ref.BooleanRef,
        deviceId: String,
        row: DeviceUiState,
    ): DeviceUiState {
        // A blocked row comes back unchanged and the flag stays untouched, so the caller sees no
        // pending status refresh.
        if (row.isPreviewEntryBlocked) {
            return row
        }
        pendingStatusRefresh.element = true
        return row.copy(previewEntryInFlightDeviceId = deviceId)
    }

    fun finishPreviewEntry(deviceId: String? = null) {
        val targetDeviceId = deviceId.orEmpty().trim()
        setState {
            val currentInFlight = previewEntryInFlightDeviceId
            if (currentInFlight.isNullOrBlank()) {
                return@setState this
            }
            // A blank target clears whatever entry is in flight; a named target only clears its
            // own, so a late finish for one device cannot end another device's entry.
            if (targetDeviceId.isNotBlank() && targetDeviceId != currentInFlight) {
                return@setState this
            }
            copy(previewEntryInFlightDeviceId = null)
        }
    }

    fun markPreviewStatusCheckStartedIfNeeded(
        deviceId: String,
        currentStatusUpdatedAtMs: Long,
    ) {
        // A fresh status skips the checking phase, so the row shows no check in progress.
        if (isCurrentStatusFresh(currentStatusUpdatedAtMs)) {
            return
        }
        updateDeviceRowPhase(deviceId, DeviceRowStatusPhase.PreviewChecking)
    }

    fun applyObservedStatus(deviceId: String, snapshot: DeviceStatusSnapshot) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return
        }
        setState {
            var changed = false
            val nextRows = devices.map { row ->
                if (row.deviceId != normalizedDeviceId) {
                    return@map row
                }
                if (!shouldApplyObservedSnapshot(row, snapshot)) {
                    return@map row
                }
                changed = true
                val resolvedStatus = toAccessValidationStatus(snapshot)
                // A manual reconnect or refresh keeps its phase so an observed snapshot does not
                // end that indicator early; every other phase settles to Idle.
                val nextPhase = when (row.statusPhase) {
                    DeviceRowStatusPhase.Reconnecting -> DeviceRowStatusPhase.Reconnecting
                    DeviceRowStatusPhase.Refreshing -> DeviceRowStatusPhase.Refreshing
                    else -> DeviceRowStatusPhase.Idle
                }
                toResolvedStatusRowUi(
                    row = row,
                    status = resolvedStatus,
                    statusUpdatedAtMs = snapshot.statusUpdatedAtMs,
                    fourGDevice = snapshot.isFourGDevice,
                    supportsTimeFlag = snapshot.supportsTimeFlag,
                    timeStatus = snapshot.timeStatus,
                    statusPhase = nextPhase,
                )
            }
            // Returning the same state when no row was updated avoids re-sorting and emitting an
            // identical list.
            if (!changed) {
                return@setState this
            }
            // Rows are re-sorted because a new status can change a row's position on the home
            // list.
            copy(devices = sortDeviceRowsForHome(nextRows))
        }
    }

    private fun observeObservedStatuses() {
        // Cancelling first leaves at most one collector writing observed statuses into the state.
        observedStatusJob?.cancel()
        observedStatusJob = viewModelScope.launch(statusRefreshDispatcher) {
            // collectLatest drops work on an older map once a newer one arrives, and each entry
            // goes through applyObservedStatus, so blank or unknown ids are skipped.
            repository.observedStatuses.collectLatest { observed ->
            observed.forEach { (deviceId, snapshot) ->
                applyObservedStatus(deviceId, snapshot)
            }
            }
        }
    }

    fun markPreviewStatusCheckFinished(deviceId: String, status: DeviceStatus?) {
        setState {
            var changed = false
            val nextRows = devices.map { row ->
                if (row.deviceId != deviceId) {
                    return@map row
                }
                changed = true
                toResolvedStatusRowUi(
                    row = row,
                    status = status ?: row.resolvedStatus,
                    statusUpdatedAtMs = if (status != null) nowProvider() else row.statusUpdatedAtMs,
                    statusPhase = DeviceRowStatusPhase.Idle,
                )
            }
            if (!changed) {
                return@setState this
            }
            copy(devices = sortDeviceRowsForHome(nextRows))
        }
    }

    fun onSettingsClick(deviceId: String) {
        emitEvent(UiEvent.OpenDeviceDetail(deviceId))
    }

    fun onRemoteSettingsClick(deviceId: String) {
        emitEvent(UiEvent.OpenDeviceSettings(deviceId))
    }

    fun onCloudClick(deviceId: String) {
        emitEvent(UiEvent.OpenCloudStorage(deviceId, "device"))
    }

    fun reconnectDevice(deviceId: String) {
        // The row is captured before launching, so alias, thumbnail and the failure fallback come
        // from this pre-refresh copy. An unknown id returns without touching any phase.
        val device = uiState.value.devices.firstOrNull { it.deviceId == deviceId } ?: return
        updateDeviceRowPhase(deviceId, DeviceRowStatusPhase.Reconnecting)
        launchCatching {
            when (val result = repository.refreshDeviceStatusWithSource(deviceId)) {
                is AppResult.Success -> {
                    val snapshot = result.data.snapshot
                    val status = toAccessValidationStatus(snapshot)
                    updateDeviceRow(
                        deviceId = deviceId,
                        status = status,
                        alias = device.alias,
                        thumbnailPath = device.thumbnailPath,
                        fourGDevice = snapshot.isFourGDevice,
                        supportsTimeFlag = snapshot.supportsTimeFlag,
                        timeStatus = snapshot.timeStatus,
                        statusUpdatedAtMs = snapshot.statusUpdatedAtMs,
                        thumbnailVersion = device.thumbnailVersion,
                    )
                    emitEvent(UiEvent.Toast(toOperationStatusUiText(status, device.alias, device.deviceId)))
                }

                is AppResult.Error -> {
                    // The fallback is derived from the status held before the refresh, and the
                    // timestamp is not preserved.
                    applyStatusCorrection(
                        deviceId = deviceId,
                        fallbackStatus = device.resolvedStatus.toFailureFallbackStatus(),
                        preserveTimestamp = false,
                    )
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_refresh_failed)))
                }
            }
        }
    }

    fun deleteDevice(deviceId: String) {
        launchCatching {
            when (val result = repository.deleteDevice(deviceId)) {
                is AppResult.Success -> {
                    setState {
                        // Only a successful delete removes the row; on error the list stays as it
                        // was.
                        copy(devices = devices.filterNot { it.deviceId == deviceId })
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_delete_success)))
                }

                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    fun deleteAllDevices() {
        // The running status job is stopped before the delete request, so it does not keep working
        // on rows that are about to be cleared.
        statusJob?.cancel()
        launchCatching {
            when (val result = repository.deleteAllDevices()) {
                is AppResult.Success -> {
                    setState {
                        copy(devices = emptyList())
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_delete_all_success)))
                }

                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }
}
