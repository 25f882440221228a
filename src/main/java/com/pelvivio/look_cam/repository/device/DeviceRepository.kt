/*
 * Defines how devices are loaded, checked, added, updated and deleted, with every operation
 * returning an AppResult. Default bodies make the optional features no-ops: the cache updaters
 * report success without storing anything, recorded observed statuses are dropped, and
 * observedStatuses is a shared empty map. As a result, observeObservedStatus emits null until an
 * implementation overrides that map. The WithSource variants wrap a plain refresh or check result
 * and tag it FreshCheck. A refresh defaults to a check, so an implementation that provides only
 * checkDeviceStatus serves both paths.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * This map is shared by every implementation that keeps the default observedStatuses, and nothing
 * here writes to it, so it stays empty.
 */
private val EmptyObservedStatuses = MutableStateFlow<Map<String, DeviceStatusSnapshot>>(emptyMap())

interface DeviceRepository {
    suspend fun loadDevices(): AppResult<List<Device>>

    suspend fun loadDeviceDetail(deviceId: String): AppResult<DeviceDetail>

    /**
     * 读取已记录的观测态快照；默认没有记录，返回 null。
     */
    suspend fun peekObservedStatus(deviceId: String): DeviceStatusSnapshot? = null

    /**
     * 订阅“本轮观测里最新成功刷新出来的设备状态”。
     */
    fun observeObservedStatus(deviceId: String): Flow<DeviceStatusSnapshot?> {
        // Trimming makes " cam1 " and "cam1" read the same map entry, and a blank id emits a
        // single null without touching the map.
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) return flowOf(null)
        // distinctUntilChanged suppresses emissions when only other devices' entries change or
        // this device's snapshot is equal to the last one.
        return observedStatuses.map { it[normalizedId] }.distinctUntilChanged()
    }

    val observedStatuses: StateFlow<Map<String, DeviceStatusSnapshot>>
        get() = EmptyObservedStatuses

    suspend fun recordObservedStatus(
        deviceId: String,
        snapshot: DeviceStatusSnapshot,
    ) = Unit

    // By default a refresh is the same as a check, and overriding this method is what makes the
    // two differ.
    suspend fun refreshDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> {
        return checkDeviceStatus(deviceId)
    }

    suspend fun refreshDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> {
        // A success is re-wrapped with source FreshCheck and openedNewSession left false, while an
        // error is passed through unchanged.
        return when (val result = refreshDeviceStatus(deviceId)) {
            is AppResult.Success -> AppResult.Success(
                DeviceStatusCheckResult(
                    snapshot = result.data,
                    source = DeviceStatusCheckSource.FreshCheck,
                ),
            )
            is AppResult.Error -> result
        }
    }

    suspend fun checkDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot>

    // This does the same wrapping over checkDeviceStatus, so default check results never report
    // Cache.
    suspend fun checkDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> {
        return when (val result = checkDeviceStatus(deviceId)) {
            is AppResult.Success -> AppResult.Success(
                DeviceStatusCheckResult(
                    snapshot = result.data,
                    source = DeviceStatusCheckSource.FreshCheck,
                ),
            )
            is AppResult.Error -> result
        }
    }

    suspend fun deleteDevice(deviceId: String): AppResult<Unit>

    suspend fun deleteAllDevices(): AppResult<Unit>

    suspend fun addDevice(deviceId: String, alias: String, password: String): AppResult<Unit>

    suspend fun updateDevice(deviceId: String, alias: String, password: String): AppResult<Unit>

    // This default succeeds without storing anything, as do the other updaters here that have
    // bodies.
    suspend fun updateDeviceTypeCache(
        deviceId: String,
        deviceType: String,
    ): AppResult<Unit> = AppResult.Success(Unit)

    // Taking both ids lets a device's id change together with its alias and password.
    suspend fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String,
        password: String,
    ): AppResult<Unit>

    suspend fun updateDefaultPasswordPromptSuppressed(
        deviceId: String,
        suppressed: Boolean,
    ): AppResult<Unit> = AppResult.Success(Unit)

    suspend fun updateNetworkTypeResolvedCache(
        deviceId: String,
        resolved: Boolean,
    ): AppResult<Unit> = AppResult.Success(Unit)

    /**
     * 预期网路型态缓存。
     */
    suspend fun updateExpectedNetworkTypeCache(
        deviceId: String,
        expectedFourG: Boolean,
    ): AppResult<Unit> = AppResult.Success(Unit)

    /**
     * 画质（HD/SD）与码流设置。
     */
    suspend fun updateDeviceStreamSettings(
        deviceId: String,
        hdMode: Boolean,
        stream: Int,
    ): AppResult<Unit>

    /** 缓存设备的 IMEI 与 ICCID。 */
    suspend fun updateDeviceNetworkIdentityCache(
        deviceId: String,
        imei: String,
        iccid: String,
    ): AppResult<Unit> = AppResult.Success(Unit)
}
