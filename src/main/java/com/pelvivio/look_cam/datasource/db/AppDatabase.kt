package com.pelvivio.look_cam.datasource.db

import androidx.room.RoomDatabase

import com.pelvivio.look_cam.datasource.device.db.DeviceDao
import com.pelvivio.look_cam.datasource.message.db.AlarmMessageDao

/**
 * Each DAO accessor returns one instance per database, created on first use.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun alarmMessageDao(): AlarmMessageDao
    abstract fun deviceDao(): DeviceDao
}
