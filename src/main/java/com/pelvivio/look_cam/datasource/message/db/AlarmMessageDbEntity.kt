/*
 * Maps one AlarmMessageTable row keyed by message id. Three properties use different column names,
 * and only delFlag may be null.
 */
package com.pelvivio.look_cam.datasource.message.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "AlarmMessageTable"
)
data class AlarmMessageDbEntity(
    @PrimaryKey val id: Long,
    val datetime: String,
    @ColumnInfo(name = "devid") val deviceId: String,
    val type: Int,
    val lat: Double,
    val lng: Double,
    @ColumnInfo(name = "fileurls") val fileUrlsRaw: String,
    @ColumnInfo(name = "delflag") val delFlag: Int?
)
