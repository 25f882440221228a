/*
 * Declares the Room database with its two DAOs and opens it under a fixed file name through the
 * listed migrations. The extension form gives callers the same builder on any Context.
 */
package com.pelvivio.look_cam.datasource.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

import com.pelvivio.look_cam.datasource.device.db.DeviceDao
import com.pelvivio.look_cam.datasource.message.db.AlarmMessageDao

/**
 * Room database exposing the alarm-message and device DAOs; AppDatabase_Impl supplies the concrete
 * accessors.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun alarmMessageDao(): AlarmMessageDao
    abstract fun deviceDao(): DeviceDao
}

/**
 * Changing this file name makes the builder open a different, empty database file.
 */
private const val APP_DATABASE_NAME = "look_cam.db"

/** Opens the app database file, stepping older versions up through the migrations. */
fun buildAppDatabase(context: Context): AppDatabase =
    Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, APP_DATABASE_NAME)
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
        .build()

/**
 * Both builders become static methods taking a Context in the same file class, so the extension
 * needs its own JVM name to avoid a signature clash.
 */
@JvmName("buildAppDatabaseFor")
fun Context.buildAppDatabase(): AppDatabase = buildAppDatabase(this)
