/*
 * Declares the Room queries on the devices table: reads in sort order, bulk replace-inserts,
 * single inserts that skip existing ids, deletes, and single-column updates keyed by device_id.
 * Update and delete methods return the number of affected rows, so a 0 tells the caller that no
 * row had that device_id.
 */
package com.pelvivio.look_cam.datasource.device.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DeviceDao {

    /**
     * Rows with the same sort_index are ordered by SQLite rowid, so tied rows still come back in a
     * stable order.
     */
    @Query("SELECT * FROM devices ORDER BY sort_index ASC, rowid ASC")
    fun getAll(): List<DeviceDbEntity>

    @Query("SELECT * FROM devices WHERE device_id = :deviceId LIMIT 1")
    fun getById( deviceId: String): DeviceDbEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrReplace( devices: List<DeviceDbEntity>)

    /**
     * Room returns -1 when a row with this device_id already exists, and that row is left
     * unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIgnore( device: DeviceDbEntity): Long

    @Update
    fun update( device: DeviceDbEntity): Int

    @Query("DELETE FROM devices WHERE device_id = :deviceId")
    fun deleteById( deviceId: String): Int

    @Query("DELETE FROM devices")
    fun deleteAll(): Int

    @Query("SELECT COUNT(*) FROM devices")
    fun count(): Int

    /**
     * Returns -1 on an empty table, so max plus one is 0 for the first device and 3 when indexes 0
     * to 2 exist.
     */
    @Query("SELECT COALESCE(MAX(sort_index), -1) FROM devices")
    fun maxSortIndex(): Int

    @Query(
        "UPDATE devices SET supports_time_flag = :supportsTimeFlag, time_status = :timeStatus WHERE device_id = :deviceId"
    )
    /**
     * Both time columns are written in one statement; returns 0 when deviceId has no row.
     */
    fun updateTimeFlagCapability(
        deviceId: String,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
    ): Int

    @Query("UPDATE devices SET device_type = :deviceType WHERE device_id = :deviceId")
    fun updateDeviceType(
        deviceId: String,
        deviceType: String,
    ): Int

    @Query(
        "UPDATE devices SET imei = :imei, iccid = :iccid WHERE device_id = :deviceId"
    )
    fun updateDeviceNetworkIdentity(
        deviceId: String,
        imei: String,
        iccid: String,
    ): Int

    @Query(
        "UPDATE devices SET expected_4g = :expectedFourG WHERE device_id = :deviceId"
    )
    fun updateExpectedNetworkType(
        deviceId: String,
        expectedFourG: Boolean,
    ): Int

    @Query(
        "UPDATE devices SET network_type_resolved = :resolved WHERE device_id = :deviceId"
    )
    fun updateNetworkTypeResolved(
        deviceId: String,
        resolved: Boolean,
    ): Int

    @Query(
        "UPDATE devices SET suppress_default_password_prompt = :suppressed WHERE device_id = :deviceId"
    )
    fun updateDefaultPasswordPromptSuppressed(
        deviceId: String,
        suppressed: Boolean,
    ): Int
}
