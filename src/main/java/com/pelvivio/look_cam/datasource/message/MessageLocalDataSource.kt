/*
 * Local storage contract for alarm messages: read the latest, upsert remote ones, mark one deleted
 * by id.
 */
package com.pelvivio.look_cam.datasource.message

interface MessageLocalDataSource {
    fun queryLatestMessages(deviceId: String?, limit: Int): List<AlarmMessageEntity>
    fun upsertMessages(messages: List<RemoteAlarmMessageEntity>)
    fun markDeleted(messageId: Long): Boolean
}
