/*
 * Stores alarm messages in the app's local database and reads them back as AlarmMessageEntity.
 * Incoming remote messages are trimmed, deduplicated by id and their URL lists merged before one
 * transactional insert that ignores existing ids. Rows that collided then have their file URL
 * lists merged into the stored row, unless that row is flagged deleted. File URLs are kept in a
 * single column as one string joined with a fixed separator and split again on read, so the join
 * and parse helpers must stay symmetric.
 */
package com.pelvivio.look_cam.datasource.message

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.db.AppDatabase
import com.pelvivio.look_cam.datasource.db.buildAppDatabase
import com.pelvivio.look_cam.datasource.message.db.AlarmMessageDao
import com.pelvivio.look_cam.datasource.message.db.AlarmMessageDbEntity

class AlarmMessageLocalDataSourceImpl(
    private val database: AppDatabase,
    private val logger: Logger,
) : MessageLocalDataSource {
    constructor(context: Context, logger: Logger) : this(
        database = buildAppDatabase(context),
        logger = logger,
    )

    /**
     * A getter, so the DAO is requested from the database on every access rather than held in a
     * field.
     */
    private val dao: AlarmMessageDao get() = database.alarmMessageDao()

    override fun queryLatestMessages(deviceId: String?, limit: Int): List<AlarmMessageEntity> {
        // Out-of-range limits are clamped rather than rejected, e.g. 0 becomes 1 and 1000 becomes
        // 500.
        val safeLimit = limit.coerceIn(1, 500)
        val normalizedDeviceId = deviceId?.trim()?.takeIf { it.isNotBlank() }
        return dao.queryLatestMessages(deviceId = normalizedDeviceId, limit = safeLimit)
            .map { dbEntity -> dbEntity.toEntity() }
    }

    override fun upsertMessages(messages: List<RemoteAlarmMessageEntity>) {
        val normalized = normalizeMessages(messages)
        // Nothing survived normalization, so no transaction is opened.
        if (normalized.isEmpty()) return

        // The insert and the conflict merge run in one transaction, so they commit or fail
        // together.
        database.runInTransaction {
            // The returned row ids line up by index with normalized, which the conflict scan below
            // depends on.
            val insertResults = dao.insertIgnore(normalized.map { it.toDbEntity() })
            // A row id of -1 means the message already existed and was not inserted.
            val conflicts = buildList {
                insertResults.forEachIndexed { index, rowId ->
                    if (rowId == -1L) add(normalized[index])
                }
            }
            if (conflicts.isNotEmpty()) {
                mergeConflictedMessages(conflicts)
            }
        }
    }

    override fun markDeleted(messageId: Long): Boolean {
        // A DAO exception is logged and reported as false, the same result as when no row was
        // affected.
        return runCatching {
            dao.markDeleted(messageId)
        }.onFailure {
            logger.w(TAG, "markDeleted failed: id=$messageId", it)
        }.map { affectedRows -> affectedRows > 0 }
            .getOrDefault(false)
    }

    /**
     * Looks up the stored rows for the conflicting ids in one query, then writes merged URLs only
     * where they differ; ids with no stored row are skipped.
     */
    private fun mergeConflictedMessages(messages: List<RemoteAlarmMessageEntity>) {
        val ids = messages.map { it.id }.distinct()
        val existingById = dao.getExistingMessages(ids).associateBy { it.id }

        messages.forEach { incoming ->
            val old = existingById[incoming.id] ?: return@forEach
            // Rows flagged deleted keep their stored URLs untouched; a missing flag is treated as
            // 0.
            if ((old.delFlag ?: 0) == 1) return@forEach
            val merged = mergeFileUrls(old.fileUrlsRaw.parseFileUrls(), incoming.fileUrls)
            val mergedRaw = merged.joinFileUrls()
            // Avoids a redundant update, e.g. stored "a###b" merged with incoming [b] rejoins to
            // "a###b".
            if (mergedRaw == old.fileUrlsRaw.trim()) return@forEach
            dao.updateFileUrls(incoming.id, mergedRaw)
        }
    }

    /**
     * Returns one entry per id in first-seen order and drops entries whose device id is blank.
     * Later duplicates only add file URLs; their other fields are discarded, e.g. id 5 with [a]
     * then id 5 with [b, a] becomes id 5 with [a, b].
     */
    private fun normalizeMessages(messages: List<RemoteAlarmMessageEntity>): List<RemoteAlarmMessageEntity> {
        if (messages.isEmpty()) return emptyList()
        val normalizedById = LinkedHashMap<Long, RemoteAlarmMessageEntity>(messages.size)
        messages.forEach { source ->
            val trimmedDeviceId = source.deviceId.trim()
            if (trimmedDeviceId.isBlank()) return@forEach
            val normalized = source.copy(
                datetime = source.datetime.trim(),
                deviceId = trimmedDeviceId,
                fileUrls = source.fileUrls.sanitizeFileUrls(),
            )
            val existing = normalizedById[normalized.id]
            normalizedById[normalized.id] = if (existing == null) {
                normalized
            } else {
                existing.copy(fileUrls = mergeFileUrls(existing.fileUrls, normalized.fileUrls))
            }
        }
        return normalizedById.values.toList()
    }

    /**
     * New rows are always written with the delete flag cleared.
     */
    private fun RemoteAlarmMessageEntity.toDbEntity(): AlarmMessageDbEntity {
        return AlarmMessageDbEntity(
            id = id,
            datetime = datetime,
            deviceId = deviceId,
            type = type,
            lat = lat,
            lng = lng,
            fileUrlsRaw = fileUrls.joinFileUrls(),
            delFlag = 0,
        )
    }

    private fun AlarmMessageDbEntity.toEntity(): AlarmMessageEntity {
        return AlarmMessageEntity(
            id = id,
            datetime = datetime.trim(),
            deviceId = deviceId.trim(),
            type = type,
            lat = lat,
            lng = lng,
            fileUrls = fileUrlsRaw.parseFileUrls(),
        )
    }

    /**
     * Null or blank input yields an empty list, because splitting an empty string gives one empty
     * piece that the filter removes.
     */
    private fun String?.parseFileUrls(): List<String> {
        return (this ?: "")
            .trim()
            .split(FILE_URL_SPLIT)
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    private fun List<String>.sanitizeFileUrls(): List<String> {
        return map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Keeps the old order first, then appends new URLs not yet present, e.g. [a, b] plus [b, c]
     * gives [a, b, c]; an empty new list returns the old list as is.
     */
    private fun mergeFileUrls(oldUrls: List<String>, newUrls: List<String>): List<String> {
        if (newUrls.isEmpty()) return oldUrls
        val merged = LinkedHashSet<String>(oldUrls.size + newUrls.size)
        oldUrls.forEach { url ->
            if (url.isNotBlank()) merged.add(url)
        }
        newUrls.forEach { url ->
            if (url.isNotBlank()) merged.add(url.trim())
        }
        return merged.toList()
    }

    /**
     * Blank entries are dropped so the stored string never holds empty pieces between separators.
     */
    private fun List<String>.joinFileUrls(): String {
        return map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(separator = FILE_URL_SPLIT)
    }

    private companion object {
        const val FILE_URL_SPLIT = "###"
        const val TAG = "AlarmMessageLocalDataSource"
    }
}
