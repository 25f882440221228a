package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class DeviceViewModel(
    // 仓储：负责局域网发现设备。
    private val lanSearchRepository: LanSearchRepository,
    private val nowProvider: () -> Long
) : BaseViewModel<DeviceUiState>(DeviceUiState()) {
    // 是否已发起过首次局域网自动导入。
    private var hasAttemptedLanAutoImport = false
    // 设备状态刷新任务，用于切换或重排时取消旧请求。
    private var statusJob: Job? = null
    // 状态波次代次，避免旧请求覆盖新状态。
    @Volatile
    private var statusRefreshGeneration: Long = 0L

    // 设为加载态。
    private fun devicesLoadingState(state: DeviceUiState): DeviceUiState = state.copy(
        isLoading = true,
        isError = false,
        error = null
    )

    // 设为刷新态。
    private fun devicesRefreshingState(state: DeviceUiState): DeviceUiState = state.copy(
        isRefreshing = true,
        error = null
    )

    // 清除错误状态。
    private fun devicesIdleState(state: DeviceUiState): DeviceUiState = state.copy(
        isError = false,
        error = null
    )

    // 设备列表加载完成后的状态。
    private fun devicesLoadedState(
        preferRefreshing: Boolean,
        devices: List<Device>,
        sortedDevices: List<DeviceRowUi>,
        state: DeviceUiState
    ): DeviceUiState = state.copy(
        isLoading = false,
        isRefreshing = preferRefreshing && devices.isNotEmpty(),
        isError = false,
        error = null,
        devices = sortedDevices
    )

    // 更新Idle阶段状态。
    private fun withIdlePhasesState(
        state: DeviceUiState,
    ): DeviceUiState = state.copy(
        isLoading = false,
        isRefreshing = false,
        devices = withIdleStatusPhases(state.devices)
    )

    // 更新错误状态。
    private fun devicesErrorState(
        result: AppResult.Error,
        state: DeviceUiState
    ): DeviceUiState = state.copy(
        isLoading = false,
        isRefreshing = false,
        isError = true,
        error = result.message
    )

    // 在超时内扫描局域网设备，返回新增设备数量；结束时总会停止扫描。
    private suspend fun runLanImport(force: Boolean, existingDevices: List<Device>): Int {
        if (!force && hasAttemptedLanAutoImport) return 0
        // The flag is set before scanning, so an automatic import that fails or times out is not
        // retried unless forced.
        hasAttemptedLanAutoImport = true
        val existingIds = existingDevices.map { it.deviceId }.toMutableSet()
        val newScannedDevices = mutableListOf<Device>()
        var addedDeviceCount = 0
        try {
            // If the flow is still being collected at 9 s, withTimeout throws, so the status
            // refresh and return below are skipped and the caller reports 0.
            withTimeout(timeoutMillis = 9_000L) {
                lanSearchRepository.searchDevices().collect { scannedDevice ->
                    val trimmedId = scannedDevice.deviceId.trim()
                    // Set.add returns false for an id already known or already seen in this scan,
                    // so each trimmed id is saved once.
                    if (!existingIds.add(trimmedId)) return@collect
                    val deviceToSave = scannedDevice.copy(deviceId = trimmedId, isOnline = true)
                    newScannedDevices.add(deviceToSave)
                    addedDeviceCount += 1
                }
            }
            refreshDeviceStatuses(
                devices = newScannedDevices,
                replaceExisting = false,
                finishRefreshAfterVisibleWave = false,
                reason = StatusRefreshReason.Default
            )
            return addedDeviceCount
        } finally {
            lanSearchRepository.stop()
        }
    }

    // 启动局域网导入，有新增设备时提示；导入失败按 0 处理。
    private fun launchLanImport(force: Boolean, existingDevices: List<Device>): Job? {
        if (!force && hasAttemptedLanAutoImport) return null
        return viewModelScope.launch {
            // runCatching also swallows cancellation, so any failure or a cancelled scan yields 0
            // and no toast.
            val addedCount = runCatching {
                runLanImport(force = force, existingDevices = existingDevices)
            }.getOrDefault(0)
            if (addedCount > 0) {
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_add_success, listOf(addedCount))))
            }
        }
    }

    // 分波次刷新设备状态：先刷新可见优先设备，再刷新屏外过期设备，最后延迟刷新其余设备。
    private fun refreshDeviceStatuses(
        devices: List<Device>,
        replaceExisting: Boolean = true,
        finishRefreshAfterVisibleWave: Boolean = uiState.value.isRefreshing,
        reason: StatusRefreshReason = StatusRefreshReason.Default
    ) {
        // An empty list bumps no generation, so waves already running keep going.
        if (devices.isEmpty()) {
            if (finishRefreshAfterVisibleWave) {
                setState { it.copy(isRefreshing = false) }
            }
            return
        }
        // Only a replacing refresh starts a new generation and cancels the old job. Otherwise the
        // waves reuse the current generation, so they never cancel a running refresh, and their
        // sorting counts only while no newer generation has started.
        val generation = if (replaceExisting) nextStatusRefreshGeneration() else statusRefreshGeneration
        if (replaceExisting) {
            statusJob?.cancel()
            clearRefreshingRowPhases()
        }
        statusJob = viewModelScope.launch {
            val plan = buildStatusRefreshPlan(devices, reason)
            try {
                refreshStatusWave(
                    devices = plan.visiblePriorityDevices,
                    maxConcurrency = 4,
                    forceRefresh = reason.forceFirstWaveRefresh,
                    generation = generation,
                    reason = reason
                )
                applyDeviceRowSortingIfCurrent(generation)
            } finally {
                // Clearing isRefreshing in finally means it happens even if the first wave throws
                // or is cancelled, but only while this generation is still current.
                if (finishRefreshAfterVisibleWave) {
                    finishRefreshingIfCurrent(generation)
                }
            }
            // Later waves no longer hold isRefreshing, so the indicator ends after the visible
            // wave.
            refreshStatusWave(plan.offscreenStale, 3, forceRefresh = false, generation = generation, reason = reason)
            applyDeviceRowSortingIfCurrent(generation)
            if (plan.deferredFresh.isNotEmpty()) {
                delay(1200L)
                refreshStatusWave(plan.deferredFresh, 2, forceRefresh = false, generation = generation, reason = reason)
                applyDeviceRowSortingIfCurrent(generation)
            }
        }
    }

    private fun nextStatusRefreshGeneration(): Long {
        statusRefreshGeneration += 1
        return statusRefreshGeneration
    }

    private fun finishRefreshingIfCurrent(generation: Long) {
        // A newer generation owns the refreshing flag, so stale jobs must not clear it.
        if (generation != statusRefreshGeneration) return
        setState { it.copy(isRefreshing = false) }
    }

    private fun applyDeviceRowSortingIfCurrent(generation: Long) {
        if (generation != statusRefreshGeneration) return
        setState { state ->
            val sortedDevices = sortDeviceRowsForHome(state.devices)
            // Returning the same state when the order is unchanged avoids emitting an identical
            // copy.
            if (sortedDevices == state.devices) state else state.copy(devices = sortedDevices)
        }
    }

    // 按刷新原因把设备分为可见优先、屏外过期与延迟刷新三组。
    private fun buildStatusRefreshPlan(
        devices: List<Device>,
        reason: StatusRefreshReason
    ): StatusRefreshPlan {
        // One timestamp is used for all devices, so staleness is judged consistently within a
        // plan.
        val nowMs = nowProvider()
        // A null range means no index counts as visible, so no device goes into the priority wave.
        val visiblePriorityRange = resolvePriorityVisibleRange(devices.size)
        if (reason is StatusRefreshReason.DeviceListChanged) {
            // With no affected ids, only visible devices that need a refresh are checked.
            // Otherwise the affected devices are refreshed whether visible or not. Neither case
            // runs later waves.
            val priorityDevices = if (reason.affectedDeviceIds.isEmpty()) {
                devices.filterIndexed { index, device ->
                    visiblePriorityRange?.contains(index) == true &&
                        needsImmediateStatusRefresh(device, nowMs)
                }
            } else {
                devices.filter { it.deviceId.trim() in reason.affectedDeviceIds }
            }
            return StatusRefreshPlan(
                visiblePriorityDevices = priorityDevices,
                offscreenStale = emptyList(),
                deferredFresh = emptyList()
            )
        }
        if (reason == StatusRefreshReason.NetworkRecovery || reason == StatusRefreshReason.NetworkChanged) {
            val priorityDevices = devices.filterIndexed { index, device ->
                visiblePriorityRange?.contains(index) == true &&
                    needsImmediateStatusRefresh(device, nowMs)
            }
            return StatusRefreshPlan(
                visiblePriorityDevices = priorityDevices,
                offscreenStale = emptyList(),
                deferredFresh = emptyList()
            )
        }
        val priorityDevices = mutableListOf<Device>()
        val staleOffscreen = mutableListOf<Device>()
        val deferredFresh = mutableListOf<Device>()
        devices.forEachIndexed { index, device ->
            val isVisiblePriority = visiblePriorityRange?.contains(index) == true
            val needsImmediateRefresh = needsImmediateStatusRefresh(device, nowMs)
            when {
                // Forcing the first wave puts every visible device in it. Other stale devices go
                // offscreen, and the rest are deferred.
                isVisiblePriority && (reason.forceFirstWaveRefresh || needsImmediateRefresh) -> {
                    priorityDevices += device
                }
                needsImmediateRefresh -> staleOffscreen += device
                else -> deferredFresh += device
            }
        }
        return StatusRefreshPlan(
            visiblePriorityDevices = priorityDevices,
            offscreenStale = staleOffscreen,
            deferredFresh = deferredFresh
        )
    }

    private companion object

}
