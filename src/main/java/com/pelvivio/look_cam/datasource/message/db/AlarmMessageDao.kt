/*
 * Declares the Room queries for the alarm message table: a batch insert that skips ids already
 * stored, reads of the newest live rows with an optional device filter, lookup by a list of ids,
 * and two updates. Deletion is soft: it sets delflag to 1, and later reads and file-URL updates
 * pass over that row.
 */
package com.pelvivio.look_cam.datasource.message.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AlarmMessageDao {

    /**
     * Each returned Long is the new row id, or -1 for an entry skipped because its id already
     * exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIgnore(messages: List<AlarmMessageDbEntity>): List<Long>

    @Query(
        """
        SELECT * FROM AlarmMessageTable
        WHERE (:deviceId IS NULL OR devid = :deviceId)
          AND (delflag IS NULL OR delflag = 0)
        ORDER BY id DESC
        LIMIT :limit
        """
    )
    fun queryLatestMessages(deviceId: String?, limit: Int): List<AlarmMessageDbEntity>

    @Query(
        """
        SELECT * FROM AlarmMessageTable
        WHERE id IN (:ids)
        """
    )
    fun getExistingMessages(ids: List<Long>): List<AlarmMessageDbEntity>

    @Query(
        """
        UPDATE AlarmMessageTable
        SET fileurls = :fileUrlsRaw
        WHERE id = :id AND (delflag IS NULL OR delflag = 0)
        """
    )
    fun updateFileUrls(id: Long, fileUrlsRaw: String): Int

    @Query(
        """
        UPDATE AlarmMessageTable
        SET delflag = 1
        WHERE id = :messageId
        """
    )
    fun markDeleted(messageId: Long): Int
}
