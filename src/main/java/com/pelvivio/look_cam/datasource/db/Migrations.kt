/*
 * Brings the Room database from schema version 1 up to 7 one step at a time, each Migration object
 * covering one version increment. The 1→2 step rebuilds AlarmMessageTable so its columns become
 * non-null, 2→3 creates DeviceTable, and every later step adds two columns to DeviceTable with
 * defaults. Room applies the steps in ascending order, so each later step relies on DeviceTable
 * already existing from 2→3.
 */
package com.pelvivio.look_cam.datasource.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * SQLite cannot change a column's nullability in place, so the table is rebuilt: create a copy,
 * fill it, drop the original, then rename the copy, which must come after the drop or the name
 * would clash. Nulls become defaults, e.g. a row with null lat and devid lands with 0.0 and '', a
 * row with null id is skipped, and delflag is copied as is and stays nullable.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // 1. 先创建新结构的表
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `AlarmMessageTable_new` (
                `id` INTEGER NOT NULL,
                `datetime` TEXT NOT NULL,
                `devid` TEXT NOT NULL,
                `type` INTEGER NOT NULL,
                `lat` REAL NOT NULL,
                `lng` REAL NOT NULL,
                `fileurls` TEXT NOT NULL,
                `delflag` INTEGER,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())

        // 2. 复制数据，空值替换为默认值，跳过 id 为空的行
        db.execSQL("""
            INSERT INTO `AlarmMessageTable_new` (`id`, `datetime`, `devid`, `type`, `lat`, `lng`, `fileurls`, `delflag`)
            SELECT
                `id`,
                COALESCE(`datetime`, ''),
                COALESCE(`devid`, ''),
                COALESCE(`type`, 0),
                COALESCE(`lat`, 0.0),
                COALESCE(`lng`, 0.0),
                COALESCE(`fileurls`, ''),
                `delflag`
            FROM `AlarmMessageTable`
            WHERE `id` IS NOT NULL
        """.trimIndent())

        // 3. 删除旧表
        db.execSQL("DROP TABLE `AlarmMessageTable`")

        // 4. 重命名新表
        db.execSQL("ALTER TABLE `AlarmMessageTable_new` RENAME TO `AlarmMessageTable`")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `DeviceTable` (
                `device_id` TEXT NOT NULL,
                `alias` TEXT NOT NULL,
                `password` TEXT NOT NULL,
                `hd_mode` INTEGER NOT NULL,
                `stream` INTEGER NOT NULL,
                `res_arr_raw` TEXT NOT NULL,
                `sort_index` INTEGER NOT NULL,
                PRIMARY KEY(`device_id`)
            )
        """.trimIndent())
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Adding a NOT NULL column needs a non-null default, which every existing row then
        // receives, here 0 for both columns.
        db.execSQL("ALTER TABLE `DeviceTable` ADD COLUMN `support_time_flag` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `DeviceTable` ADD COLUMN `time_status` INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `DeviceTable` ADD COLUMN `device_type` TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE `DeviceTable` ADD COLUMN `suppress_default_password_prompt` INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `DeviceTable` ADD COLUMN `imei` TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE `DeviceTable` ADD COLUMN `iccid` TEXT NOT NULL DEFAULT ''")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `DeviceTable` ADD COLUMN `expected_four_g` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `DeviceTable` ADD COLUMN `network_type_resolved` INTEGER NOT NULL DEFAULT 0")
    }
}
