/*
 * Wraps another DeviceRepository: every persistence call goes to the delegate, while status checks
 * go through a DeviceStatusStore that caches one snapshot per device and decides whether the
 * loader really runs. checkDeviceStatus and refreshDeviceStatus pass the store a loader that calls
 * the delegate's WithSource variant. When that loader runs and succeeds, they record its session
 * and login flags in a per-device map, tagged with the snapshot's statusUpdatedAtMs. The
 * WithSource methods of this class then read those flags back. loadDevices overlays cached
 * statuses on the delegate's list, and successful add, update, connection-info, delete and
 * delete-all calls clear the matching cached state.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 设备仓储缓存装饰层。
 *
 * 这里同时维护两类状态：
 * - 接入验证结果：由状态检查/刷新写入
 * - 设备列表预览状态：用于列表快速展示
 */
class CachingDeviceRepository(
    private val delegate: DeviceRepository,
    private val logger: Logger,
    private val nowProvider: () -> Long = System::currentTimeMillis,
    private val deviceStatusStore: DeviceStatusStore = DeviceStatusStoreImpl(
        logger = logger,
        nowProvider = nowProvider,
    ),
) : DeviceRepository {

    /**
     * 仅在 delegate 本次真实执行状态加载后记录。
     *
     * 这里只保留“最近一次真实 fresh status 对应的来源元数据”：
     * - cache hit 不影响元数据有效性，只要 `statusUpdatedAtMs` 没换
     * - `statusUpdatedAtMs` 变化后，旧元数据不再生效
     */
    private data class FreshCheckMetadata(
        val statusUpdatedAtMs: Long,
        val openedNewSession: Boolean,
        val loginDevExecuted: Boolean,
    )

    /**
     * Exposed straight from the store, so observers and loadDevices see the same map that
     * runStatusCheck, record and clear modify.
     */
    override val observedStatuses: StateFlow<Map<String, DeviceStatusSnapshot>> = deviceStatusStore.snapshots

    /**
     * Keyed by the trimmed device id. An entry is written only after a loader run that succeeded,
     * and is removed by clearStatus or clearAllStatuses. A concurrent map lets status checks and
     * clears in different coroutines touch it without extra locking.
     */
    private val freshCheckMetadataByDeviceId = ConcurrentHashMap<String, FreshCheckMetadata>()

    /**
     * 观察单台设备的观测态。
     */
    override fun observeObservedStatus(deviceId: String): Flow<DeviceStatusSnapshot?> {
        return deviceStatusStore.observe(deviceId)
    }

    override suspend fun loadDevices(): AppResult<List<Device>> {
        // Delegate errors pass through untouched. On success, the store's map is read once, so
        // every device in the list is matched against the same state.
        return when (val result = delegate.loadDevices()) {
            is AppResult.Success -> {
                val cachedStatuses = observedStatuses.value
                AppResult.Success(
                    result.data.map { device ->
                        applyPreviewStatus(device, cachedStatuses)
                    }
                )
            }
            is AppResult.Error -> result
        }
    }

    override suspend fun checkDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> {
        // These locals are set only inside the loader lambda. When the store serves a cached
        // snapshot, didLoadFresh stays false and both flags stay false.
        var didLoadFresh = false
        var openedNewSessionForFreshLoad = false
        var loginDevExecutedForFreshLoad = false
        // With forceRefresh = false, the store may answer from its cache. The lambda below is the
        // loader it calls only when it decides a real load is needed.
        val result = deviceStatusStore.runStatusCheck(deviceId = deviceId, forceRefresh = false) {
            didLoadFresh = true
            // The delegate's result is split up: the two flags go into the locals, and only the
            // snapshot goes back to the store. An Error is returned as is, so the store sees the
            // failure.
            when (val loadResult = delegate.checkDeviceStatusWithSource(deviceId)) {
                is AppResult.Success -> {
                    openedNewSessionForFreshLoad = loadResult.data.openedNewSession
                    loginDevExecutedForFreshLoad = loadResult.data.loginDevExecuted
                    AppResult.Success(loadResult.data.snapshot)
                }
                is AppResult.Error -> loadResult
            }
        }
        // A cache hit leaves the earlier metadata in place. It stays usable for as long as the
        // cached snapshot keeps the same statusUpdatedAtMs.
        if (didLoadFresh && result is AppResult.Success) {
            freshCheckMetadataByDeviceId[deviceId.trim()] = FreshCheckMetadata(
                statusUpdatedAtMs = result.data.statusUpdatedAtMs,
                openedNewSession = openedNewSessionForFreshLoad,
                loginDevExecuted = loginDevExecutedForFreshLoad,
            )
        }
        return result
    }

    override suspend fun checkDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> {
        // Taken before the check so the result can be compared with it. This comparison is how the
        // source is inferred, because the store does not report whether it ran the loader.
        val beforeSnapshot = peekObservedStatus(deviceId)
        return when (val result = checkDeviceStatus(deviceId)) {
            is AppResult.Success -> {
                val snapshot = result.data
                // Cache is reported only when the snapshot equals the earlier one and
                // DeviceStatusFreshness.isFresh accepts its timestamp at the current time.
                // Otherwise it is FreshCheck, for example on a first check when there was no
                // earlier snapshot.
                val source = if (
                    beforeSnapshot == snapshot &&
                    DeviceStatusFreshness.isFresh(
                        statusUpdatedAtMs = snapshot.statusUpdatedAtMs,
                        nowMs = nowProvider(),
                    )
                ) {
                    DeviceStatusCheckSource.Cache
                } else {
                    DeviceStatusCheckSource.FreshCheck
                }
                // Metadata counts only if its timestamp equals the snapshot's. For example,
                // metadata stamped 1000 against a snapshot stamped 2000 is ignored, and both flags
                // come out false.
                val relatedMetadata = if (source == DeviceStatusCheckSource.FreshCheck) {
                    freshCheckMetadataByDeviceId[deviceId.trim()]
                        ?.takeIf { metadata -> metadata.statusUpdatedAtMs == snapshot.statusUpdatedAtMs }
                } else {
                    null
                }
                // The "== true" comparisons turn missing metadata into false, not null.
                AppResult.Success(
                    DeviceStatusCheckResult(
                        snapshot = snapshot,
                        source = source,
                        openedNewSession = relatedMetadata?.openedNewSession == true,
                        loginDevExecuted = relatedMetadata?.loginDevExecuted == true,
                    )
                )
            }
            is AppResult.Error -> result
        }
    }

    override suspend fun refreshDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> {
        var didLoadFresh = false
        var openedNewSessionForFreshLoad = false
        var loginDevExecutedForFreshLoad = false
        // forceRefresh = true asks the store to bypass its cached value. didLoadFresh still guards the
        // metadata write, because only the store decides whether the loader runs.
        val result = deviceStatusStore.runStatusCheck(deviceId = deviceId, forceRefresh = true) {
            didLoadFresh = true
            // Same unwrapping as in checkDeviceStatus, but through the delegate's refresh path.
            when (val loadResult = delegate.refreshDeviceStatusWithSource(deviceId)) {
                is AppResult.Success -> {
                    openedNewSessionForFreshLoad = loadResult.data.openedNewSession
                    loginDevExecutedForFreshLoad = loadResult.data.loginDevExecuted
                    AppResult.Success(loadResult.data.snapshot)
                }
                is AppResult.Error -> loadResult
            }
        }
        // The same write rule as in checkDeviceStatus. Without it, refreshDeviceStatusWithSource
        // would find no matching metadata and report both flags as false.
        if (didLoadFresh && result is AppResult.Success) {
            freshCheckMetadataByDeviceId[deviceId.trim()] = FreshCheckMetadata(
                statusUpdatedAtMs = result.data.statusUpdatedAtMs,
                openedNewSession = openedNewSessionForFreshLoad,
                loginDevExecuted = loginDevExecutedForFreshLoad,
            )
        }
        return result
    }

    override suspend fun refreshDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> {
        // Always labelled FreshCheck because the refresh was forced. The flags are still gated on
        // a matching timestamp, so they are false whenever no loader run stored metadata for this
        // snapshot.
        return when (val result = refreshDeviceStatus(deviceId)) {
            is AppResult.Success -> {
                val snapshot = result.data
                val relatedMetadata = freshCheckMetadataByDeviceId[deviceId.trim()]
                    ?.takeIf { metadata -> metadata.statusUpdatedAtMs == snapshot.statusUpdatedAtMs }
                AppResult.Success(
                    DeviceStatusCheckResult(
                        snapshot = snapshot,
                        source = DeviceStatusCheckSource.FreshCheck,
                        openedNewSession = relatedMetadata?.openedNewSession == true,
                        loginDevExecuted = relatedMetadata?.loginDevExecuted == true,
                    )
                )
            }
            is AppResult.Error -> result
        }
    }

    override suspend fun recordObservedStatus(deviceId: String, snapshot: DeviceStatusSnapshot) {
        // Writes to the store only. If the recorded snapshot carries a new statusUpdatedAtMs, the
        // existing metadata stops matching and is ignored from then on.
        deviceStatusStore.record(deviceId, snapshot)
    }

    override suspend fun peekObservedStatus(deviceId: String): DeviceStatusSnapshot? {
        return deviceStatusStore.peek(deviceId)
    }

    override suspend fun loadDeviceDetail(deviceId: String): AppResult<DeviceDetail> {
        // Detail reads bypass the status cache entirely.
        return delegate.loadDeviceDetail(deviceId)
    }

    override suspend fun addDevice(deviceId: String, alias: String, password: String): AppResult<Unit> {
        val result = delegate.addDevice(deviceId, alias, password)
        // Cached state is cleared only after the delegate succeeds, so a failed add leaves earlier
        // status and metadata in place.
        if (result is AppResult.Success) {
            clearStatus(deviceId)
        }
        return result
    }

    override suspend fun updateDevice(
        deviceId: String,
        alias: String,
        password: String,
    ): AppResult<Unit> {
        val result = delegate.updateDevice(deviceId, alias, password)
        // A successful update drops this id's cached status, so the next check must go through the
        // loader again.
        if (result is AppResult.Success) {
            clearStatus(deviceId)
        }
        return result
    }

    override suspend fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String,
        password: String,
    ): AppResult<Unit> {
        val result = delegate.updateDeviceConnectionInfo(oldDeviceId, newDeviceId, alias, password)
        // On failure, the method returns before clearing, so the caches for both ids stay
        // unchanged.
        if (result !is AppResult.Success) {
            return result
        }
        // 设备 ID 变了以后，原先按旧 id 缓存的接入状态和新卡片已经不是同一条身份链路了，
        // 这里显式把两边缓存一起清掉，避免页面编辑后残留脏状态。
        clearStatus(oldDeviceId)
        clearStatus(newDeviceId)
        return result
    }

    override suspend fun updateDeviceStreamSettings(
        deviceId: String,
        hdMode: Boolean,
        stream: Int,
    ): AppResult<Unit> {
        // 这里只更新码流设置，不需要清空已有验证状态。
        return delegate.updateDeviceStreamSettings(
            deviceId = deviceId,
            hdMode = hdMode,
            stream = stream,
        )
    }

    override suspend fun updateDefaultPasswordPromptSuppressed(
        deviceId: String,
        suppressed: Boolean,
    ): AppResult<Unit> {
        // 默认密码提示开关不重置已有验证与预览状态。
        return delegate.updateDefaultPasswordPromptSuppressed(
            deviceId = deviceId,
            suppressed = suppressed,
        )
    }

    override suspend fun updateDeviceTypeCache(
        deviceId: String,
        deviceType: String,
    ): AppResult<Unit> {
        // 设备类型缓存不和验证态缓存联动清空。
        return delegate.updateDeviceTypeCache(
            deviceId = deviceId,
            deviceType = deviceType,
        )
    }

    override suspend fun updateExpectedNetworkTypeCache(
        deviceId: String,
        expectedFourG: Boolean,
    ): AppResult<Unit> {
        // 期望网络类型不联动清空验证/预览状态。
        return delegate.updateExpectedNetworkTypeCache(
            deviceId = deviceId,
            expectedFourG = expectedFourG,
        )
    }

    override suspend fun updateDeviceNetworkIdentityCache(
        deviceId: String,
        imei: String,
        iccid: String,
    ): AppResult<Unit> {
        // IMEI / ICCID 更新不联动重置当前验证/预览状态。
        return delegate.updateDeviceNetworkIdentityCache(
            deviceId = deviceId,
            imei = imei,
            iccid = iccid,
        )
    }

    override suspend fun updateNetworkTypeResolvedCache(
        deviceId: String,
        resolved: Boolean,
    ): AppResult<Unit> {
        // 网络类型“是否已拿真实值”不重置当前验证/预览状态。
        return delegate.updateNetworkTypeResolvedCache(
            deviceId = deviceId,
            resolved = resolved,
        )
    }

    override suspend fun deleteDevice(deviceId: String): AppResult<Unit> {
        val result = delegate.deleteDevice(deviceId)
        // As with add and update, the cache entry is cleared only on success.
        if (result is AppResult.Success) {
            clearStatus(deviceId)
        }
        return result
    }

    override suspend fun deleteAllDevices(): AppResult<Unit> {
        val result = delegate.deleteAllDevices()
        if (result is AppResult.Success) {
            // Clears the whole metadata map and every store entry in one step, without going
            // device by device.
            clearAllStatuses()
        }
        return result
    }

    /**
     * 列表预览只吃“预览有效期内的验证结果”。
     *
     * 这里只负责把验证结果映射到设备快照上：
     * - `Offline` 不参与列表预览覆写
     * - 已清空验证结果时，保持旧列表展示
     */
    private fun applyPreviewStatus(
        device: Device,
        cachedStatuses: Map<String, DeviceStatusSnapshot>,
    ): Device {
        // The lookup uses the trimmed id. A blank id never matches, and the device is returned
        // exactly as the delegate built it.
        val normalizedDeviceId = device.deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return device
        }
        val cachedSnapshot = cachedStatuses[normalizedDeviceId] ?: return device
        val mappedStatus = cachedSnapshot.toAccessValidationStatus()
        if (mappedStatus == DeviceStatus.Offline) {
            return device
        }
        // The preview uses its own freshness check, isPreviewFresh, rather than isFresh, which
        // decides Cache versus FreshCheck. A snapshot can pass one and fail the other.
        if (
            !DeviceStatusFreshness.isPreviewFresh(
                statusUpdatedAtMs = cachedSnapshot.statusUpdatedAtMs,
                nowMs = nowProvider(),
            )
        ) {
            return device
        }
        // Only these four fields are replaced. Alias, password and every other field keep the
        // delegate's values.
        return device.copy(
            status = mappedStatus,
            supportsTimeFlag = cachedSnapshot.supportsTimeFlag,
            timeStatus = cachedSnapshot.timeStatus,
            statusUpdatedAtMs = cachedSnapshot.statusUpdatedAtMs,
        )
    }

    private suspend fun clearStatus(deviceId: String) {
        // Metadata is removed under the trimmed id, while the store receives the id exactly as
        // passed.
        freshCheckMetadataByDeviceId.remove(deviceId.trim())
        deviceStatusStore.clear(deviceId)
    }

    private suspend fun clearAllStatuses() {
        freshCheckMetadataByDeviceId.clear()
        deviceStatusStore.clearAll()
    }
}
