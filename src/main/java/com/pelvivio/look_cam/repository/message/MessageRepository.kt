/*
 * Contract for loading, refreshing, invalidating and deleting alarm messages; only load and delete
 * must be implemented, the rest have defaults.
 */
package com.pelvivio.look_cam.repository.message

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText

/**
 * 消息仓库。
 */
interface MessageRepository {

    /** 拉取最新消息并写入本地。 */
    suspend fun loadLatestMessages(deviceId: String?, limit: Int): AppResult<List<AlarmMessage>>

    /** 刷新最新消息并写入本地。 */
    suspend fun refreshLatestMessages(deviceId: String?, limit: Int): AppResult<List<AlarmMessage>> {
        // By default, refresh takes the same path as load.
        return loadLatestMessages(deviceId, limit)
    }

    /** 失效指定设备的消息列表。 */
    fun invalidateMessages(deviceId: String?) = Unit

    /** 读取最近一次同步提示并清空。 */
    fun consumeLastSyncWarning(): UiText? = null

    /** 删除指定消息。 */
    suspend fun deleteMessage(messageId: Long): AppResult<Unit>
}
