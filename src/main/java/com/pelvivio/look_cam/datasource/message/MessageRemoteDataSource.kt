/*
 * Fetches a device's latest alarm messages remotely, given its id and password, wrapped in
 * AppResult.
 */
package com.pelvivio.look_cam.datasource.message

import com.pelvivio.look_cam.common.result.AppResult

interface MessageRemoteDataSource {
    suspend fun fetchLatestMessages(deviceId: String, password: String): AppResult<List<RemoteAlarmMessageEntity>>
}
