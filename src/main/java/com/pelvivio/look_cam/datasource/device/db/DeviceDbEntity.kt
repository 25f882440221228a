/*
 * Maps one row of the devices table, keyed by device_id. The columns after sort_index have both a
 * Kotlin default and a SQL defaultValue, so constructor calls that leave them out, and rows that
 * lack them, read as false, 0 or empty.
 */
package com.pelvivio.look_cam.datasource.device.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * sortIndex is the key that DeviceDao.getAll sorts by in ascending order, and
 * DeviceDao.maxSortIndex reads its largest value.
 */
@Entity(tableName = "devices")
data class DeviceDbEntity(
    @PrimaryKey @ColumnInfo(name = "device_id") val deviceId: String,
    @ColumnInfo(name = "alias") val alias: String,
    @ColumnInfo(name = "password") val password: String,
    @ColumnInfo(name = "hd_mode") val hdMode: Boolean,
    @ColumnInfo(name = "stream") val stream: Int,
    /** 原始分辨率数组字符串 */
    @ColumnInfo(name = "res_arr_raw") val resArrRaw: String,
    @ColumnInfo(name = "sort_index") val sortIndex: Int,
    @ColumnInfo(name = "supports_time_flag", defaultValue = "0") val supportsTimeFlag: Boolean = false,
    @ColumnInfo(name = "time_status", defaultValue = "0") val timeStatus: Int = 0,
    @ColumnInfo(name = "device_type", defaultValue = "") val deviceType: String = "",
    @ColumnInfo(name = "imei", defaultValue = "") val imei: String = "",
    @ColumnInfo(name = "iccid", defaultValue = "") val iccid: String = "",
    @ColumnInfo(name = "expected_4g", defaultValue = "0") val expectedFourG: Boolean = false,
    @ColumnInfo(name = "network_type_resolved", defaultValue = "0") val networkTypeResolved: Boolean = false,
    @ColumnInfo(name = "suppress_default_password_prompt", defaultValue = "0") val suppressDefaultPasswordPrompt: Boolean = false,
)
