/*
 * Declares a suspending connect to a device's hotspot by id and password, plus a cancel by device
 * id.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

interface ApDeviceProvisioningRepository {
    /**
     * 连接设备热点。
     */
    suspend fun connect(
        deviceId: String,
        password: String,
    ): AppResult<Unit>

    suspend fun cancel(deviceId: String)
}
