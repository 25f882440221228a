/*
 * Declares a suspending password change that needs the current password and returns an AppResult
 * carrying no value.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

interface DevicePasswordRepository {
    suspend fun changePassword(
        deviceId: String,
        oldPassword: String,
        newPassword: String,
    ): AppResult<Unit>
}
