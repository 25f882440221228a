/*
 * Declares suspending load and save of a device's AlarmSettings, keyed by device id and password,
 * with failures reported through AppResult.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

interface AlarmSettingsRepository {
    suspend fun load(
        deviceId: String,
        password: String,
    ): AppResult<AlarmSettings>

    suspend fun save(
        deviceId: String,
        password: String,
        settings: AlarmSettings,
    ): AppResult<Unit>
}
