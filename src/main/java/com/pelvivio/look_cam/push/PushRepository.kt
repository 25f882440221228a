/*
 * Contract for sending the FCM token with its device ids, reporting the outcome as AppResult.
 */
package com.pelvivio.look_cam.push

import com.pelvivio.look_cam.common.result.AppResult

interface PushRepository {
    suspend fun uploadFcmToken(token: String, deviceIds: List<String>): AppResult<Unit>
}
