/*
 * Concrete Room database for a version-7 schema with two tables, AlarmMessageTable and
 * DeviceTable. Opening goes through RoomOpenHelper and the delegate below: a new file gets
 * createAllTables and then the onCreate callbacks. An older file runs the registered migrations
 * between onPreMigrate and onPostMigrate, and then onValidateSchema checks the resulting tables.
 * Every open then stores the database, starts invalidation tracking and calls the onOpen
 * callbacks. The two DAO implementations are created lazily on first request and then reused.
 * clearAllTables empties both tables in one transaction and afterwards checkpoints the WAL and
 * vacuums the file.
 */
package com.pelvivio.look_cam.datasource.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import com.pelvivio.look_cam.datasource.device.db.DeviceDao
import com.pelvivio.look_cam.datasource.device.db.DeviceDao_Impl
import com.pelvivio.look_cam.datasource.message.db.AlarmMessageDao
import com.pelvivio.look_cam.datasource.message.db.AlarmMessageDao_Impl

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The default Kotlin lazy is synchronized, so concurrent first calls still share a single DAO
   * instance.
   */
  private val _alarmMessageDao: Lazy<AlarmMessageDao> = lazy {
    AlarmMessageDao_Impl(this)
  }

  private val _deviceDao: Lazy<DeviceDao> = lazy {
    DeviceDao_Impl(this)
  }

  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // Version 7 is compared with the file's stored version to decide whether to create, migrate or
    // open the file as it is. The first hash string passed after the delegate must equal the one
    // inserted into room_master_table below, or the open is rejected.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(7) {
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // The integer id is the primary key; delflag is this table's only nullable column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AlarmMessageTable` (`id` INTEGER NOT NULL, `datetime` TEXT NOT NULL, `devid` TEXT NOT NULL, `type` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `fileurls` TEXT NOT NULL, `delflag` INTEGER, PRIMARY KEY(`id`))")
        // Keyed by the text device_id, and all 15 columns are NOT NULL, so every insert must
        // supply each of them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DeviceTable` (`device_id` TEXT NOT NULL, `alias` TEXT NOT NULL, `password` TEXT NOT NULL, `hd_mode` INTEGER NOT NULL, `stream` INTEGER NOT NULL, `res_arr_raw` TEXT NOT NULL, `sort_index` INTEGER NOT NULL, `support_time_flag` INTEGER NOT NULL, `time_status` INTEGER NOT NULL, `device_type` TEXT NOT NULL, `imei` TEXT NOT NULL, `iccid` TEXT NOT NULL, `expected_four_g` INTEGER NOT NULL, `network_type_resolved` INTEGER NOT NULL, `suppress_default_password_prompt` INTEGER NOT NULL, PRIMARY KEY(`device_id`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row id 42 together with OR REPLACE keeps exactly one identity row; on later
        // opens RoomOpenHelper compares it with the hash given to the delegate.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '405c2317f3cd20a7642ad6c16af3f5d2')")
      }

      // IF EXISTS lets this run on a partly built schema; listeners are told of the destructive
      // migration only after both tables are gone.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `AlarmMessageTable`")
        db.execSQL("DROP TABLE IF EXISTS `DeviceTable`")
        // mCallbacks is null when the builder registered no callbacks, so each notification loop
        // checks for null first.
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Runs only for a newly created file, after createAllTables.
      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      // The database is stored and the invalidation tracker initialised before user onOpen
      // callbacks run, so those callbacks see a ready RoomDatabase.
      public override fun onOpen(db: SupportSQLiteDatabase) {
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        // Clears any Room FTS sync triggers before migration SQL runs; this schema declares no FTS
        // tables, as the empty shadow-table map below shows.
        dropFtsSyncTriggers(db)
      }

      // Nothing has to run after the migrations; validation follows separately.
      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file. The first mismatch returns false with an Expected/Found description,
      // and the open then fails. For example, if a migration left delflag as NOT NULL, the found
      // column has notNull true, the expected one has false, and the check fails.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val _columnsAlarmMessageTable: HashMap<String, TableInfo.Column> = HashMap(8)
        // Arguments are name, declared type, not-null, primary-key position (1 means first key
        // column, 0 means not a key column), default value and origin.
        _columnsAlarmMessageTable.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlarmMessageTable.put("datetime", TableInfo.Column("datetime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlarmMessageTable.put("devid", TableInfo.Column("devid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlarmMessageTable.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlarmMessageTable.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlarmMessageTable.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlarmMessageTable.put("fileurls", TableInfo.Column("fileurls", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlarmMessageTable.put("delflag", TableInfo.Column("delflag", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // AlarmMessageTable is expected with no foreign keys and no indices.
        val _foreignKeysAlarmMessageTable: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesAlarmMessageTable: HashSet<TableInfo.Index> = HashSet(0)
        val _infoAlarmMessageTable: TableInfo = TableInfo("AlarmMessageTable",
            _columnsAlarmMessageTable, _foreignKeysAlarmMessageTable, _indicesAlarmMessageTable)
        val _existingAlarmMessageTable: TableInfo = TableInfo.read(db, "AlarmMessageTable")
        if (!_infoAlarmMessageTable.equals(_existingAlarmMessageTable)) {
          return RoomOpenHelper.ValidationResult(false, """
              |AlarmMessageTable(com.pelvivio.look_cam.datasource.message.db.AlarmMessageDbEntity).
              | Expected:
              |""".trimMargin() + _infoAlarmMessageTable + """
              |
              | Found:
              |""".trimMargin() + _existingAlarmMessageTable)
        }
        // Same check for DeviceTable over its 15 columns; device_id is its only key column.
        val _columnsDeviceTable: HashMap<String, TableInfo.Column> = HashMap(15)
        _columnsDeviceTable.put("device_id", TableInfo.Column("device_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("alias", TableInfo.Column("alias", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("password", TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("hd_mode", TableInfo.Column("hd_mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("stream", TableInfo.Column("stream", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("res_arr_raw", TableInfo.Column("res_arr_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("sort_index", TableInfo.Column("sort_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("support_time_flag", TableInfo.Column("support_time_flag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("time_status", TableInfo.Column("time_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("device_type", TableInfo.Column("device_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("imei", TableInfo.Column("imei", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("iccid", TableInfo.Column("iccid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("expected_four_g", TableInfo.Column("expected_four_g", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("network_type_resolved", TableInfo.Column("network_type_resolved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceTable.put("suppress_default_password_prompt", TableInfo.Column("suppress_default_password_prompt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeviceTable: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesDeviceTable: HashSet<TableInfo.Index> = HashSet(0)
        val _infoDeviceTable: TableInfo = TableInfo("DeviceTable", _columnsDeviceTable,
            _foreignKeysDeviceTable, _indicesDeviceTable)
        val _existingDeviceTable: TableInfo = TableInfo.read(db, "DeviceTable")
        if (!_infoDeviceTable.equals(_existingDeviceTable)) {
          return RoomOpenHelper.ValidationResult(false, """
              |DeviceTable(com.pelvivio.look_cam.datasource.device.db.DeviceDbEntity).
              | Expected:
              |""".trimMargin() + _infoDeviceTable + """
              |
              | Found:
              |""".trimMargin() + _existingDeviceTable)
        }
        // Both tables match the expected layout, so the open proceeds.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "405c2317f3cd20a7642ad6c16af3f5d2", "289af241cb7b30f17ec6347a397aff99")
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    // The factory from the configuration builds the real SQLite helper, with RoomOpenHelper as its
    // callback so the delegate above runs on create, upgrade and open.
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * Observers are notified of changes to the two tables; the shadow-table and view maps are empty
   * because the schema has no FTS tables or views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "AlarmMessageTable",
        "DeviceTable")
  }

  public override fun clearAllTables() {
    // Room throws if this is called on the main thread.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // Both deletes share one transaction, so a failure part-way leaves both tables unchanged.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `AlarmMessageTable`")
      _db.execSQL("DELETE FROM `DeviceTable`")
      super.setTransactionSuccessful()
    } finally {
      // endTransaction rolls back unless setTransactionSuccessful was reached.
      super.endTransaction()
      // The checkpoint result is not read; the cursor is closed at once so it holds no resources.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO to the type converters it needs, so Room can check them against the converters
   * supplied to the builder.
   */
  protected override fun getRequiredTypeConverters(): Map<Class<out Any>, List<Class<out Any>>> {
    val _typeConvertersMap: HashMap<Class<out Any>, List<Class<out Any>>> = HashMap()
    _typeConvertersMap.put(AlarmMessageDao::class.java, AlarmMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DeviceDao::class.java, DeviceDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist, so every schema upgrade comes from the migrations added in
   * buildAppDatabase.
   */
  public override
      fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call constructs AlarmMessageDao_Impl, and later calls return that same instance.
   */
  public override fun alarmMessageDao(): AlarmMessageDao = _alarmMessageDao.value

  public override fun deviceDao(): DeviceDao = _deviceDao.value
}
