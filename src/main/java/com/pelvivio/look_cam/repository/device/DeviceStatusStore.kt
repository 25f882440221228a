/*
 * Declares a store of status snapshots keyed by device id, read as a whole map or per id, and
 * filled directly or through a status check that runs a supplied loader.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DeviceStatusStore {

    /**
     * Current snapshots keyed by device id; as a StateFlow it always holds a value.
     */
    val snapshots: StateFlow<Map<String, DeviceStatusSnapshot>>

    suspend fun peek(deviceId: String): DeviceStatusSnapshot?

    fun observe(deviceId: String): Flow<DeviceStatusSnapshot?>

    suspend fun record(
        deviceId: String,
        snapshot: DeviceStatusSnapshot
    )

    suspend fun clear(deviceId: String)

    suspend fun clearAll()

    suspend fun runStatusCheck(
        deviceId: String,
        forceRefresh: Boolean,
        loader: suspend () -> AppResult<DeviceStatusSnapshot>
    ): AppResult<DeviceStatusSnapshot>
}
