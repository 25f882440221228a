/*
 * Declares suspending device maintenance operations; each takes the device ID and password and
 * reports its outcome through AppResult.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

interface DeviceMaintenanceRepository {
    suspend fun reboot(deviceId: String, password: String): AppResult<Unit>
    suspend fun resetFactory(deviceId: String, password: String): AppResult<Unit>
    suspend fun selfDestruct(deviceId: String, password: String): AppResult<Unit>
    suspend fun syncTime(deviceId: String, password: String): AppResult<Unit>
    /**
     * The version string is nullable, so callers must handle an absent version.
     */
    suspend fun loadFirmwareVersion(deviceId: String, password: String): AppResult<String?>
    suspend fun setImei(deviceId: String, password: String, imei: String): AppResult<Unit>
}
