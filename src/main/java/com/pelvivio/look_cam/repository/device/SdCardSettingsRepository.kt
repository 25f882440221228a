/*
 * Declares the suspend contract for a device's SD card: reading card status with recording
 * settings, writing settings, and formatting, each keyed by device id and password.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

interface SdCardSettingsRepository {
    /** 读取存储卡状态 + 录制设置。 */
    suspend fun load(deviceId: String, password: String): AppResult<SdCardState>

    /** 更新录制设置。 */
    suspend fun updateSettings(
        deviceId: String,
        password: String,
        settings: SdRecordSettings,
    ): AppResult<Unit>

    /** 格式化存储卡。 */
    suspend fun format(deviceId: String, password: String): AppResult<SdCardFormatOutcome>
}
