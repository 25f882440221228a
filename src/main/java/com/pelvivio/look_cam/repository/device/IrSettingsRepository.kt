/*
 * Loads and saves IrSettings for one device; each call takes its password and returns an
 * AppResult.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

interface IrSettingsRepository {
    suspend fun load(deviceId: String, password: String): AppResult<IrSettings>
    suspend fun save(deviceId: String, password: String, settings: IrSettings): AppResult<Unit>
}
