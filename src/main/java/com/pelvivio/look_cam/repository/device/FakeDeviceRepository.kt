/*
 * Serves canned device data to DeviceRepository callers after short delays, running each body
 * inside BaseRepository's safeCall. An in-memory list seeded with three devices backs loadDevices,
 * and deleteAllDevices is the only method that changes it. Status and detail lookups build fixed
 * values from the given id, while the other writes just wait.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FakeDeviceRepository : BaseRepository(), DeviceRepository {
    /**
     * Starts as an empty map, and no method in this class writes to it.
     */
    private val _observedStatuses = MutableStateFlow<Map<String, DeviceStatusSnapshot>>(emptyMap())
    override val observedStatuses: StateFlow<Map<String, DeviceStatusSnapshot>> = _observedStatuses

    private val devices = mutableListOf(
        Device("TK-0001-ABCD", "Front Door", DeviceStatus.Online, null),
        Device("TK-0002-EFGH", "Backyard", DeviceStatus.Offline, null),
        Device("TK-0003-IJKL", "Garage", DeviceStatus.Connecting, null)
    )

    override suspend fun loadDevices(): AppResult<List<Device>> = safeCall {
        delay(450)
        // Returns a copy, so a later clear does not empty a list a caller already holds.
        devices.toList()
    }

    override suspend fun checkDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> = safeCall {
        delay(150)
        // Ignores deviceId, so every id, known or not, reports Online.
        DeviceStatusSnapshot(status = DeviceStatus.Online)
    }

    override suspend fun loadDeviceDetail(deviceId: String): AppResult<DeviceDetail> = safeCall {
        delay(200)
        // Alias repeats the id. The other values are the same for every device.
        DeviceDetail(deviceId = deviceId, alias = deviceId, password = "123456", hdMode = false, stream = 2)
    }

    override suspend fun addDevice(deviceId: String, alias: String, password: String): AppResult<Unit> = safeCall {
        // Leaves devices untouched, so an added device never appears in loadDevices.
        delay(200)
    }

    override suspend fun updateDevice(deviceId: String, alias: String, password: String): AppResult<Unit> = safeCall {
        delay(200)
    }

    override suspend fun updateDeviceConnectionInfo(oldDeviceId: String, newDeviceId: String, alias: String, password: String): AppResult<Unit> = safeCall {
        delay(200)
    }

    override suspend fun updateDeviceStreamSettings(deviceId: String, hdMode: Boolean, stream: Int): AppResult<Unit> = safeCall {
        delay(120)
    }

    override suspend fun deleteDevice(deviceId: String): AppResult<Unit> = safeCall {
        delay(200)
    }

    override suspend fun deleteAllDevices(): AppResult<Unit> = safeCall {
        delay(120)
        // After this, loadDevices returns an empty list for the life of this instance.
        devices.clear()
    }
}
