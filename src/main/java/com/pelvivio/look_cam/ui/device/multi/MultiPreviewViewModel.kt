/*
 * Manages a fixed set of preview slots for a multi-device preview screen and publishes them as UI
 * state. Each slot holds a record that is bound to a device id, explicitly emptied, or unset.
 * Construction starts a device load from the repository, which caches the devices and restores
 * slot records from the optional store. Selecting or reconnecting a slot checks the device's
 * status in a coroutine, updates the cached device, and then either binds it or shows a toast.
 * Every change to the records writes them to the store and rebuilds the slot UI from the records
 * plus the cached devices.
 */
package com.pelvivio.look_cam.ui.device.multi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.isPreviewAccessible
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus

/**
 * With a null slotStore, bindings are kept only in memory, and each load starts from all-Unset
 * records.
 */
class MultiPreviewViewModel(
    private val repository: DeviceRepository,
    private val slotStore: MultiPreviewSlotStore? = null
) : BaseViewModel<MultiPreviewUiState>(MultiPreviewUiState()) {

    /**
     * Devices from the last successful load, later patched with fresh status; selection and
     * reconnect only act on ids found here and return silently otherwise. A failed load empties
     * it.
     */
    private var resolvedDevices: List<Device> = emptyList()
    /**
     * Unset means never bound and ExplicitEmpty means cleared by clearSlot; both render as an
     * empty slot, but only Unset is what commitSlotSelection leaves behind when it moves a device
     * away.
     */
    private var slotRecords: List<MultiPreviewSlotRecord> = List(SLOTS_COUNT) { MultiPreviewSlotRecord.Unset }

    init {
        // The load is asynchronous, so until it finishes resolvedDevices is empty and
        // selectDeviceForSlot and reconnectSlot return early.
        loadDevices()
    }

    fun selectIndex(index: Int) {
        // Out-of-range indices are clamped rather than rejected, e.g. 7 becomes 3 and -1 becomes
        // 0.
        val target = index.coerceIn(0, SLOTS_COUNT - 1)
        if (target == uiState.value.selectedIndex) {
            return
        }

        // For bound slots buildSlotUi already falls back from a blank alias to the device id; a
        // missing or blank alias here yields the generic title.
        val alias = uiState.value.slots.getOrNull(target)?.alias
        setState {
            it.copy(
                selectedIndex = target,
                title = alias?.takeIf { text -> text.isNotBlank() }?.let(UiText::Dynamic)
                    ?: UiText.Resource(R.string.multi_preview_title)
            )
        }
    }

    fun slotDeviceId(index: Int): String? {
        // getOrNull still guards the case where the slots list in state is shorter than the slot
        // count; an unbound slot gives null.
        return uiState.value.slots.getOrNull(index.coerceIn(0, SLOTS_COUNT - 1))?.deviceId
    }

    fun replaceSelectedSlot(deviceId: String) {
        // Binds into whichever slot is currently selected.
        selectDeviceForSlot(uiState.value.selectedIndex, deviceId)
    }

    fun canReconnectSlot(index: Int): Boolean {
        // This checks only that an id is stored; reconnectSlot can still do nothing if that id is
        // no longer among the cached devices.
        return !slotDeviceId(index.coerceIn(0, SLOTS_COUNT - 1)).isNullOrBlank()
    }

    fun selectDeviceForSlot(index: Int, deviceId: String) {
        // The trimmed id is used for the lookup, so " cam1 " matches a device whose id is "cam1".
        val target = deviceId.trim()
        if (target.isBlank()) {
            return
        }

        val safeIndex = index.coerceIn(0, SLOTS_COUNT - 1)
        // One slot action at a time; a call made while another is pending is dropped, not queued.
        if (uiState.value.isSlotActionRunning) {
            return
        }

        // An id not in the cache is ignored with no toast and no in-flight marker.
        val sourceDevice = resolvedDevices.firstOrNull { it.deviceId == target } ?: return
        // The marker is set before the coroutine starts, so the pending state is visible as soon
        // as the call returns.
        setState { it.copy(slotSelectionInFlightIndex = safeIndex) }

        launchCatching {
            try {
                when (val result = repository.checkDeviceStatus(sourceDevice.deviceId)) {
                    is AppResult.Success -> {
                        val checked = result.data
                        // The check only refreshes the status fields; the alias and other cached
                        // fields of the device are kept.
                        val updated = sourceDevice.copy(
                            status = checked.toAccessValidationStatus(),
                            supportsTimeFlag = checked.supportsTimeFlag,
                            timeStatus = checked.timeStatus,
                            statusUpdatedAtMs = checked.statusUpdatedAtMs
                        )
                        updateResolvedDevice(updated)
                        // Only a device whose status permits preview is bound; otherwise the slot
                        // is left unchanged and the toast explains the status.
                        if (checked.isPreviewAccessible()) {
                            commitSlotSelection(safeIndex, updated)
                        } else {
                            emitEvent(UiEvent.Toast(toOperationStatusUiText(updated.status, updated.alias, updated.deviceId)))
                        }
                    }

                    is AppResult.Error -> {
                        emitEvent(UiEvent.Toast(result.message))
                    }
                }
            } finally {
                // 仅在仍是本次操作的槽位时清除进行中标记
                setState {
                    // A successful load finishing in the meantime has already reset the marker to
                    // null, and in that case the state is returned untouched.
                    if (it.slotSelectionInFlightIndex == safeIndex) {
                        it.copy(slotSelectionInFlightIndex = null)
                    } else {
                        it
                    }
                }
            }
        }
    }

    fun reconnectSlot(index: Int) {
        val safeIndex = index.coerceIn(0, SLOTS_COUNT - 1)
        // An unbound slot maps to null, then to an empty string, and returns at the blank check.
        val deviceId = slotDeviceId(safeIndex)?.trim().orEmpty()
        if (deviceId.isBlank()) {
            return
        }
        if (uiState.value.isSlotActionRunning) {
            return
        }

        val source = resolvedDevices.firstOrNull { it.deviceId == deviceId } ?: return
        setState { it.copy(slotReconnectInFlightIndex = safeIndex) }

        launchCatching {
            try {
                // Unlike selection, a refresh never changes the binding, and on success it always
                // shows the resulting status, including Online.
                when (val refreshed = repository.refreshDeviceStatus(deviceId)) {
                    is AppResult.Success -> {
                        val updated = source.copy(
                            status = refreshed.data.toAccessValidationStatus(),
                            supportsTimeFlag = refreshed.data.supportsTimeFlag,
                            timeStatus = refreshed.data.timeStatus,
                            statusUpdatedAtMs = refreshed.data.statusUpdatedAtMs
                        )
                        updateResolvedDevice(updated)
                        emitEvent(UiEvent.Toast(toOperationStatusUiText(updated.status, updated.alias, updated.deviceId)))
                    }

                    is AppResult.Error -> {
                        // The repository's error message is dropped in favour of a generic
                        // refresh-failed text.
                        emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_refresh_failed)))
                    }
                }
            } finally {
                setState {
                    if (it.slotReconnectInFlightIndex == safeIndex) {
                        it.copy(slotReconnectInFlightIndex = null)
                    } else {
                        it
                    }
                }
            }
        }
    }

    fun onAutoSlotStartFailed(index: Int, deviceId: String): Boolean {
        // 不处理自动启动失败,始终返回 false.
        return false
    }

    /**
     * Keeps each device in at most one slot. With slots [A, B, Unset, Unset], binding A to index 2
     * gives [Unset, B, A, Unset]. Only the first other slot holding that id is cleared.
     */
    private fun commitSlotSelection(index: Int, device: Device) {
        val updated = slotRecords.toMutableList()
        val removeIndex = updated.indexOfFirst {
            it is MultiPreviewSlotRecord.Bound && it.deviceId == device.deviceId
        }
        // Rebinding a device to the slot it already occupies just rewrites the same record.
        if (removeIndex >= 0 && removeIndex != index) {
            updated[removeIndex] = MultiPreviewSlotRecord.Unset
        }

        updated[index] = MultiPreviewSlotRecord.Bound(device.deviceId)
        slotRecords = updated.toList()
        // The records are stored before the UI state is updated, so a reload restores the same
        // bindings.
        slotStore?.writeSlots(slotRecords)

        val slots = buildSlotUi(slotRecords, resolvedDevices)
        // The selection moves to the slot just bound, and the title shows the device's alias, or
        // its id when the alias is blank.
        val screenTitle = device.alias?.takeIf { it.isNotBlank() } ?: device.deviceId
        setState {
            it.copy(
                selectedIndex = index,
                title = UiText.Dynamic(screenTitle),
                slots = slots
            )
        }
    }

    fun clearSlot(index: Int) {
        val safeIndex = index.coerceIn(0, SLOTS_COUNT - 1)
        val updated = slotRecords.toMutableList()
        // The selected index is not changed; the title is recomputed for it, so clearing the
        // selected slot switches back to the generic title.
        updated[safeIndex] = MultiPreviewSlotRecord.ExplicitEmpty
        slotRecords = updated.toList()
        slotStore?.writeSlots(slotRecords)

        val slots = buildSlotUi(slotRecords, resolvedDevices)
        val alias = slots.getOrNull(uiState.value.selectedIndex)?.alias
        setState {
            it.copy(
                slots = slots,
                title = alias?.takeIf { text -> text.isNotBlank() }?.let(UiText::Dynamic)
                    ?: UiText.Resource(R.string.multi_preview_title)
            )
        }
    }

    private fun loadDevices() {
        launchCatching {
            // Clears any previous error before loading, so a retry removes a stale error message.
            setState { it.copy(isLoading = true, isError = false, errorMessage = null) }
            when (val result = repository.loadDevices()) {
                is AppResult.Success -> {
                    resolvedDevices = result.data
                    // Every loaded device becomes an option, whatever its status, named by its
                    // alias or, when that is blank, its id.
                    val options = result.data.map {
                        MultiPreviewDeviceOptionUi(
                            deviceId = it.deviceId,
                            alias = it.alias?.takeIf { text -> text.isNotBlank() } ?: it.deviceId
                        )
                    }
                    // Every successful load restores the stored bindings and clears both in-flight
                    // markers. The selected index is kept, clamped to the slot range.
                    slotRecords = normalizeSlotRecords(slotStore?.readSlots().orEmpty())
                    val slots = buildSlotUi(slotRecords, result.data)
                    val selectedIndex = uiState.value.selectedIndex.coerceIn(0, SLOTS_COUNT - 1)
                    setState {
                        it.copy(
                            isLoading = false,
                            isError = false,
                            errorMessage = null,
                            selectedIndex = selectedIndex,
                            slotSelectionInFlightIndex = null,
                            slotReconnectInFlightIndex = null,
                            slots = slots,
                            deviceOptions = options,
                            title = slots.getOrNull(selectedIndex)?.alias?.takeIf { text -> text.isNotBlank() }?.let(UiText::Dynamic)
                                ?: UiText.Resource(R.string.multi_preview_title)
                        )
                    }
                }

                is AppResult.Error -> {
                    // The records are reset only in memory and are not written to the store, so
                    // stored bindings come back on the next successful load.
                    resolvedDevices = emptyList()
                    slotRecords = List(SLOTS_COUNT) { MultiPreviewSlotRecord.Unset }
                    // Unlike success, a failure also resets the selection to the first slot and
                    // replaces every slot with an empty one.
                    setState {
                        it.copy(
                            isLoading = false,
                            isError = true,
                            errorMessage = result.message,
                            title = UiText.Resource(R.string.multi_preview_title),
                            deviceOptions = emptyList(),
                            slots = List(SLOTS_COUNT) { MultiPreviewSlotUi() },
                            selectedIndex = 0,
                            slotSelectionInFlightIndex = null,
                            slotReconnectInFlightIndex = null
                        )
                    }
                }
            }
        }
    }

    private fun updateResolvedDevice(updated: Device) {
        // Replaces the matching device by id; an id that is not cached is not added.
        resolvedDevices = resolvedDevices.map { cached ->
            if (cached.deviceId == updated.deviceId) updated else cached
        }
    }

    /**
     * The when covers each DeviceStatus; only Offline names the device, using its alias or, when
     * that is blank, its id.
     */
    private fun toOperationStatusUiText(status: DeviceStatus, alias: String?, deviceId: String): UiText {
        return when (status) {
            DeviceStatus.Offline -> {
                val displayName = alias?.takeIf { it.isNotBlank() } ?: deviceId
                UiText.Resource(R.string.device_offline_tip_named, listOf(displayName))
            }

            DeviceStatus.Online -> UiText.Resource(R.string.device_status_online)
            DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
            DeviceStatus.PasswordError -> UiText.Resource(R.string.device_status_password_error)
            DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_status_connect_over)
            DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
            DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
        }
    }

    private fun buildSlotUi(slotRecords: List<MultiPreviewSlotRecord>, sourceDevices: List<Device>): List<MultiPreviewSlotUi> {
        // associateBy keeps the last device when ids repeat.
        val deviceMap = sourceDevices.associateBy { it.deviceId }
        return normalizeSlotRecords(slotRecords).map { slot ->
            when (slot) {
                is MultiPreviewSlotRecord.Bound -> {
                    val device = deviceMap[slot.deviceId]
                    // A bound id missing from the device list still renders, titled with the raw
                    // id.
                    val title = device?.alias?.takeIf { it.isNotBlank() } ?: slot.deviceId
                    MultiPreviewSlotUi(
                        deviceId = slot.deviceId,
                        alias = title
                    )
                }

                // Both empty kinds produce the same default slot UI.
                MultiPreviewSlotRecord.ExplicitEmpty,
                MultiPreviewSlotRecord.Unset -> MultiPreviewSlotUi()
            }
        }
    }

    private fun normalizeSlotRecords(
        slotRecords: List<MultiPreviewSlotRecord>
    ): List<MultiPreviewSlotRecord> {
        // A list of exactly the slot count is returned as is. Stored [A, B] pads to [A, B, Unset,
        // Unset], and six entries are cut to the first four.
        if (slotRecords.size == SLOTS_COUNT) {
            return slotRecords
        }

        val normalized = MutableList<MultiPreviewSlotRecord>(SLOTS_COUNT) { MultiPreviewSlotRecord.Unset }
        slotRecords.take(SLOTS_COUNT).forEachIndexed { index, slot ->
            normalized[index] = slot
        }
        return normalized.toList()
    }

    class Factory(
        private val repository: DeviceRepository,
        private val slotStore: MultiPreviewSlotStore? = null
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a MultiPreviewViewModel whatever modelClass is requested, passing the same
            // repository and store.
            return MultiPreviewViewModel(repository, slotStore) as T
        }
    }

    companion object {
        /**
         * Every slot list and index clamp in this class is sized by this value.
         */
        private const val SLOTS_COUNT = 4
    }
}
