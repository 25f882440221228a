package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusCheckSource
import com.pelvivio.look_cam.repository.device.DeviceStatusFreshness
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

class DeviceViewModel(
    private val requestDeviceStatusUseCase: RequestDeviceStatusUseCase,
    private val logger: Logger,
    private val nowProvider: () -> Long,
    private val statusRefreshDispatcher: CoroutineDispatcher,
    private val statusRequestTimeoutMs: Long,
) : BaseViewModel<DeviceUiState>(DeviceUiState()) {

    private companion object

    private var visibleDeviceRange: IntRange? = null
    /**
     * Volatile so that generation checks made on other threads see the latest value.
     */
    @Volatile
    private var statusRefreshGeneration: Long = 0L

    private suspend fun refreshStatusWave(
        devices: List<Device>,
        maxConcurrency: Int,
        forceRefresh: Boolean,
        generation: Long,
        reason: StatusRefreshReason,
    ) {
        // An empty list returns before any semaphore or scope is created.
        if (devices.isEmpty()) return

        // A Semaphore needs at least one permit, so zero or negative concurrency is treated as 1.
        val semaphore = Semaphore(maxConcurrency.coerceAtLeast(1))
        // Within supervisorScope, a failing child coroutine does not cancel its sibling requests.
        supervisorScope {
            refreshEachDevice(
                devices = devices,
                semaphore = semaphore,
                generation = generation,
                forceRefresh = forceRefresh,
            )
        }
    }

    private fun resolvePriorityVisibleRange(deviceCount: Int): IntRange? {
        if (deviceCount <= 0) return null
        val maxIndex = deviceCount - 1
        val visibleRange = visibleDeviceRange
        if (visibleRange != null) {
            // The range is clamped to the list. With 8 devices, visible 5..12 becomes 5..7, while
            // 9..12 gives first 9 > last 7 and so null.
            val first = visibleRange.first.coerceAtLeast(0)
            val last = visibleRange.last.coerceAtMost(maxIndex)
            return if (first <= last) {
                IntRange(first, last)
            } else {
                null
            }
        }
        // With no visible range known, the first four indices are prioritised. For example, 10
        // devices give 0..3 and 2 devices give 0..1.
        return IntRange(0, minOf(maxIndex, 3))
    }

    private fun normalizeVisibleRange(firstVisibleIndex: Int, lastVisibleIndex: Int): IntRange? {
        // A negative start or an inverted range means nothing usable is visible.
        if (firstVisibleIndex < 0 || firstVisibleIndex > lastVisibleIndex) {
            return null
        }
        return IntRange(firstVisibleIndex, lastVisibleIndex)
    }

    private fun reorderDevicesToDisplayedOrder(
        devices: List<Device>,
        rows: List<DeviceRowUi>,
    ): List<Device> {
        if (devices.size <= 1 || rows.isEmpty()) return devices
        val deviceMap = LinkedHashMap<String, Device>(maxOf(devices.size, 16))
        devices.forEach { device ->
            deviceMap[device.deviceId] = device
        }
        // Duplicate deviceIds make the mapping ambiguous, so the original order is kept.
        if (deviceMap.size != devices.size) return devices

        val ordered = ArrayList<Device>(devices.size)
        val consumedIds = HashSet<String>(devices.size)
        rows.forEach { row ->
            val device = deviceMap[row.deviceId] ?: return@forEach
            // A deviceId appearing in several rows is placed only once, at its first row.
            if (!consumedIds.add(row.deviceId)) return@forEach
            ordered += device
        }
        if (ordered.size == devices.size) {
            return ordered
        }

        // Devices with no displayed row are appended after the displayed ones, in their original
        // order.
        devices.forEach { device ->
            if (consumedIds.add(device.deviceId)) {
                ordered += device
            }
        }
        // If the ids still fail to cover every device exactly once, the original list is returned
        // unchanged.
        return if (ordered.size == devices.size) ordered else devices
    }

    /**
     * 判断设备是否需要立即发起状态请求。
     *
     * 规则：
     * 1. `Connecting` 代表探测结果尚未稳定，应该立即复查；
     * 2. 其余状态只要 `statusUpdatedAtMs` 不再新鲜，就需要刷新。
     */
    private fun Device.needsImmediateStatusRefresh(nowMs: Long): Boolean {
        if (status == DeviceStatus.Connecting) {
            return true
        }
        return !isCurrentStatusFresh(
            statusUpdatedAtMs = statusUpdatedAtMs,
            nowMs = nowMs,
        )
    }

    /**
     * Ids are trimmed, blank ones are dropped, and duplicates collapse. For example, [" a", "a", "
     * "] becomes {"a"}.
     */
    private fun normalizeDeviceIds(deviceIds: Collection<String>): Set<String> {
        return deviceIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    private fun isCurrentStatusFresh(
        statusUpdatedAtMs: Long,
        nowMs: Long = nowProvider(),
    ): Boolean {
        return DeviceStatusFreshness.isFresh(
            statusUpdatedAtMs = statusUpdatedAtMs,
            nowMs = nowMs,
        )
    }

    private suspend fun loadStatusSnapshot(
        device: Device,
        forceRefresh: Boolean,
    ): DeviceStatusResult {
        // The request runs in viewModelScope rather than as a child of the caller. A timeout or a
        // caller cancellation therefore does not stop it by itself, which is why every exit path
        // below cancels the deferred explicitly.
        return viewModelScope.async(statusRefreshDispatcher) {
            requestDeviceStatusUseCase(
                device = device,
                skipFreshCheck = forceRefresh,
            )
        }.let { deferred ->
            try {
                withTimeoutOrNull(statusRequestTimeoutMs) {
                    deferred.await()
                } ?: run {
                    logger.w(
                        "DeviceViewModel",
                        "statusRefresh.timeout device=${device.deviceId} forceRefresh=$forceRefresh timeoutMs=$statusRequestTimeoutMs",
                    )
                    // Without this cancel, a timed-out request would keep running in
                    // viewModelScope after its result has been replaced by the fallback.
                    deferred.cancel()
                    // A forced refresh that gets no answer reports a failure stamped with the
                    // current time as a FreshCheck. A non-forced refresh falls back to the last
                    // known data as Cache, keeping its old timestamp.
                    if (forceRefresh) {
                        DeviceStatusResult(
                            snapshot = device.toFailureFallbackSnapshot(nowProvider()),
                            source = DeviceStatusCheckSource.FreshCheck,
                        )
                    } else {
                        DeviceStatusResult(
                            snapshot = device.toLastKnownFallbackSnapshot(),
                            source = DeviceStatusCheckSource.Cache,
                        )
                    }
                }
            } catch (throwable: Throwable) {
                // Cancellation of the caller must propagate, so the request is cancelled and the
                // exception is rethrown rather than turned into a fallback snapshot.
                if (throwable is CancellationException) {
                    deferred.cancel()
                    throw throwable
                }
                logger.w(
                    "DeviceViewModel",
                    "statusRefresh.exception device=${device.deviceId} forceRefresh=$forceRefresh",
                    throwable,
                )
                // Same fallback rule as the timeout path: forced means failure at the current
                // time, otherwise the unchanged last known snapshot.
                if (forceRefresh) {
                    DeviceStatusResult(
                        snapshot = device.toFailureFallbackSnapshot(nowProvider()),
                        source = DeviceStatusCheckSource.FreshCheck,
                    )
                } else {
                    DeviceStatusResult(
                        snapshot = device.toLastKnownFallbackSnapshot(),
                        source = DeviceStatusCheckSource.Cache,
                    )
                }
            }
        }
    }

    private fun Device.toLastKnownFallbackSnapshot(): DeviceStatusSnapshot {
        return DeviceStatusSnapshot(
            status = status,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
        )
    }

    /**
     * 请求失败或超时时的兜底快照。
     *
     * - `Online`、`Offline`、`Connecting` 统一回落为 `Offline`
     * - 其他错误态保持不变
     * - 时间戳取 `nowMs`
     */
    private fun Device.toFailureFallbackSnapshot(
        nowMs: Long,
    ): DeviceStatusSnapshot {
        return DeviceStatusSnapshot(
            status = status.toFailureFallbackStatus(),
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = nowMs,
        )
    }

    private fun DeviceStatus.toFailureFallbackStatus(): DeviceStatus {
        return when (this) {
            // This when has no else branch, so adding a DeviceStatus value forces a decision here
            // at compile time.
            DeviceStatus.PasswordError,
            DeviceStatus.ConnectOver,
            DeviceStatus.InvalidId,
            DeviceStatus.Denied,
            -> this

            DeviceStatus.Online,
            DeviceStatus.Offline,
            DeviceStatus.Connecting,
            -> DeviceStatus.Offline
        }
    }

    fun applyStatusCorrection(
        deviceId: String,
        fallbackStatus: DeviceStatus,
        preserveTimestamp: Boolean = false,
    ) {
        // An id that is not currently listed is ignored.
        val currentRow = uiState.value.devices.find { it.deviceId == deviceId } ?: return
        updateDeviceRow(
            deviceId = deviceId,
            status = fallbackStatus,
            alias = currentRow.alias,
            thumbnailPath = currentRow.thumbnailPath,
            isFourGDevice = currentRow.isFourGDevice,
            supportsTimeFlag = currentRow.supportsTimeFlag,
            timeStatus = currentRow.timeStatus,
            statusUpdatedAtMs = if (preserveTimestamp) currentRow.statusUpdatedAtMs else nowProvider(),
            thumbnailVersion = currentRow.thumbnailVersion,
        )
    }

    private fun appendImportedDeviceRow(device: Device) {
        val importedRow = device.toRowUi().toStatusPhaseRowUi(
            statusPhase = DeviceRowStatusPhase.Refreshing,
        )
        // Importing an id that is already listed leaves the whole state unchanged, including the
        // loading and importing flags.
        setState { state ->
            if (state.devices.any { it.deviceId == device.deviceId }) {
                return@setState state
            }
            state.copy(
                isLoading = false,
                isRefreshing = false,
                isImporting = false,
                errorMessage = null,
                devices = sortDeviceRowsForHome(state.devices + importedRow),
            )
        }
    }

    private fun markDeviceRowRefreshing(
        device: Device,
        generation: Long,
    ) {
        // Results from an older refresh wave are dropped, so a stale wave cannot overwrite a row
        // after a newer wave has started.
        if (generation != statusRefreshGeneration) return
        updateDeviceRowPhase(
            deviceId = device.deviceId,
            statusPhase = DeviceRowStatusPhase.Refreshing,
        )
    }

    private fun clearDeviceRowPhaseIfCurrent(
        deviceId: String,
        generation: Long,
    ) {
        if (generation != statusRefreshGeneration) return
        updateDeviceRowPhase(
            deviceId = deviceId,
            statusPhase = DeviceRowStatusPhase.Idle,
        )
    }

    private fun updateDeviceRowIfCurrent(
        deviceId: String,
        status: DeviceStatus,
        alias: String?,
        thumbnailPath: String?,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long,
        generation: Long,
    ) {
        // Rows are not re-sorted here, so they keep their positions while a refresh wave is
        // updating them.
        if (generation != statusRefreshGeneration) return
        updateDeviceRow(
            deviceId = deviceId,
            status = status,
            alias = alias,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            sortAfterUpdate = false,
        )
    }

    private fun updateDeviceRowPhase(
        deviceId: String,
        statusPhase: DeviceRowStatusPhase,
    ) {
        setState { state ->
            var changed = false
            val updated = state.devices.map { row ->
                if (row.deviceId != deviceId || row.statusPhase == statusPhase) {
                    row
                } else {
                    changed = true
                    row.toStatusPhaseRowUi(statusPhase)
                }
            }
            // The same state object is returned when no row's phase actually changed.
            if (!changed) {
                state
            } else {
                state.copy(devices = updated)
            }
        }
    }

    private fun clearRefreshingRowPhases() {
        setState { state ->
            val aligned = state.devices.clearRefreshingStatusPhases()
            // The list is replaced only when clearing the refreshing phases changed something.
            if (aligned == state.devices) {
                state
            } else {
                state.copy(devices = aligned)
            }
        }
    }

    private fun updateDeviceRow(
        deviceId: String,
        status: DeviceStatus,
        alias: String?,
        thumbnailPath: String?,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long = 0L,
        thumbnailVersion: Long = thumbnailPath
            ?.takeIf(String::isNotBlank)
            ?.let { path ->
                runCatching { File(path).lastModified() }.getOrDefault(0L)
            }
            ?: 0L,
        sortAfterUpdate: Boolean = true,
    ) {
        setState { state ->
            var changed = false
            val updated = state.devices.map { row ->
                if (row.deviceId != deviceId) {
                    row
                } else {
                    changed = true
                    buildDeviceRowUi(
                        deviceId = deviceId,
                        alias = alias,
                        status = status,
                        thumbnailPath = thumbnailPath,
                        isFourGDevice = isFourGDevice,
                        supportsTimeFlag = supportsTimeFlag,
                        timeStatus = timeStatus,
                        statusUpdatedAtMs = statusUpdatedAtMs,
                        thumbnailVersion = thumbnailVersion,
                        sortIndex = row.sortIndex,
                        lastPreviewAtMs = row.lastPreviewAtMs,
                    )
                }
            }
            // The same state object is returned when no row matched the id.
            if (!changed) {
                state
            } else {
                state.copy(
                    devices = if (sortAfterUpdate) sortDeviceRowsForHome(updated) else updated,
                )
            }
        }
    }
}
