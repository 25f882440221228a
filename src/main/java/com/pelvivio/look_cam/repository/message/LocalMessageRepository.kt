/*
 * Loads alarm messages from local storage after first pulling remote messages into it, and deletes
 * messages by marking them locally. A load clears the sync warning, fetches messages for each
 * target device with its stored password, upserts them, then queries local rows by real device ID
 * and maps them back to virtual IDs. Non-5xx sync failures leave a warning that
 * consumeLastSyncWarning hands out once.
 */
package com.pelvivio.look_cam.repository.message

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DeviceLocalDataSource
import com.pelvivio.look_cam.datasource.message.MessageLocalDataSource
import com.pelvivio.look_cam.datasource.message.MessageRemoteDataSource
import com.pelvivio.look_cam.ppcs.PpcsIdConverter

/**
 * 默认消息仓库。
 */
class LocalMessageRepository(
    private val localDataSource: MessageLocalDataSource,
    private val deviceLocalDataSource: DeviceLocalDataSource,
    private val remoteDataSource: MessageRemoteDataSource?,
    private val logger: Logger
) : BaseRepository(), MessageRepository {

    /**
     * Holds the warning from the latest non-5xx sync error of the current load; with several
     * devices, a later error overwrites an earlier one.
     */
    private var lastSyncWarning: UiText? = null

    /** 拉取最新消息并写入本地。 */
    override suspend fun loadLatestMessages(
        deviceId: String?,
        limit: Int
    ): AppResult<List<AlarmMessage>> {
        return safeCall {
            // Cleared before syncing so a warning from an earlier load is not reported again.
            lastSyncWarning = null
            syncLatestMessages(deviceId)
            // A blank ID becomes null, which queries every device, the same rule
            // resolveSyncTargets applies.
            val normalizedDeviceId = deviceId?.trim()?.ifBlank { null }
            // Local rows are keyed by real ID, so the lookup converts here and each row converts
            // back with realToVirtual.
            val realDeviceId = normalizedDeviceId?.let { PpcsIdConverter.virtualToReal(it) }
            localDataSource.queryLatestMessages(realDeviceId, limit).map { entity ->
                AlarmMessage(
                    id = entity.id,
                    datetime = entity.datetime,
                    deviceId = PpcsIdConverter.realToVirtual(entity.deviceId),
                    type = entity.type,
                    lat = entity.lat,
                    lng = entity.lng,
                    fileUrls = entity.fileUrls
                )
            }
        }
    }

    override fun consumeLastSyncWarning(): UiText? {
        val warning = lastSyncWarning
        lastSyncWarning = null
        return warning
    }

    override suspend fun deleteMessage(messageId: Long): AppResult<Unit> {
        return safeCallResult {
            // A false result from markDeleted becomes an error carrying the delete-failed string.
            val removed = localDataSource.markDeleted(messageId)
            if (removed) {
                AppResult.Success(Unit)
            } else {
                AppResult.Error(message = UiText.Resource(R.string.message_delete_failed))
            }
        }
    }

    /** 拉取远端消息并入库。 */
    private suspend fun syncLatestMessages(deviceId: String?) {
        // With no remote source, sync is skipped and only stored messages are returned.
        val source = remoteDataSource ?: return
        val targets = resolveSyncTargets(deviceId)
        targets.forEach { (actualDeviceId, password) ->
            val result = source.fetchLatestMessages(actualDeviceId, password)
            when (result) {
                is AppResult.Success -> {
                    localDataSource.upsertMessages(result.data)
                }
                is AppResult.Error -> {
                    // 5xx errors are dropped silently; any other code, including null, sets the
                    // warning and logs.
                    if (!isServerError(result.code)) {
                        lastSyncWarning = result.message
                        logger.w(
                            TAG,
                            "syncLatestMessages skipped: deviceId=$actualDeviceId code=${result.code}",
                            result.throwable
                        )
                    }
                }
            }
        }
    }

    /** 解析需要拉取消息的设备及密码。 */
    private fun resolveSyncTargets(deviceId: String?): List<Pair<String, String>> {
        val normalizedDeviceId = deviceId?.trim()?.ifBlank { null }
        if (normalizedDeviceId != null) {
            // An unknown device yields no targets, so nothing is fetched.
            val device = deviceLocalDataSource.readDevice(normalizedDeviceId) ?: return emptyList()
            return listOf(PpcsIdConverter.virtualToReal(normalizedDeviceId) to device.password)
        }
        // Devices whose record cannot be read are dropped, as are entries whose real ID is blank.
        return deviceLocalDataSource.readDeviceList().mapNotNull { item ->
            val device = deviceLocalDataSource.readDevice(item.deviceId) ?: return@mapNotNull null
            PpcsIdConverter.virtualToReal(device.deviceId) to device.password
        }.filter { it.first.isNotBlank() }
    }

    /** 判断错误码是否为 5xx 服务器错误。 */
    private fun isServerError(code: Int?): Boolean {
        // For example, 503 gives true; 404 or null give false.
        return code != null && code in 500..599
    }

    private companion object {
        /** 日志标签。 */
        private const val TAG = "LocalMessageRepository"
    }
}
