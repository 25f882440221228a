/*
 * Maps rows of DeviceTable to DeviceDbEntity objects and back for the DeviceDao contract, using
 * Room insertion, update and shared-statement helpers that the init block builds once. Writes bind
 * entity fields or method arguments to positional placeholders, storing each Boolean as 1 or 0,
 * and run inside a database transaction that commits only if the statement finishes without
 * throwing. Reads acquire a RoomSQLiteQuery, look up each column index by name, and turn integer
 * flags back into Booleans by testing for nonzero. Every method uses the fields set in init and
 * first asserts that it is not inside a suspending transaction.
 */
package com.pelvivio.look_cam.datasource.device.db

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import kotlin.jvm.JvmStatic

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class DeviceDao_Impl(
  __db: RoomDatabase,
) : DeviceDao {
  /**
   * Database handle shared by every adapter and statement below; each write method begins and ends
   * its transaction on it.
   */
  private val __db: RoomDatabase

  /**
   * Adapter behind insertIgnore: on a key or uniqueness conflict, SQLite skips the row instead of
   * failing the statement.
   */
  private val __insertionAdapterOfDeviceDbEntity: EntityInsertionAdapter<DeviceDbEntity>

  /**
   * Adapter behind insertOrReplace: it binds exactly like the adapter above, but on a conflict
   * SQLite deletes the existing row and writes the new one.
   */
  private val __insertionAdapterOfDeviceDbEntity_1: EntityInsertionAdapter<DeviceDbEntity>

  /**
   * Adapter behind update, which matches the target row by device_id.
   */
  private val __updateAdapterOfDeviceDbEntity: EntityDeletionOrUpdateAdapter<DeviceDbEntity>

  /**
   * Each SharedSQLiteStatement below compiles its SQL once and lends it out through acquire, so
   * every acquire must be paired with release in a finally block.
   */
  private val __preparedStmtOfUpdateTimeFlagCapability: SharedSQLiteStatement

  private val __preparedStmtOfUpdateDeviceType: SharedSQLiteStatement

  private val __preparedStmtOfUpdateDeviceNetworkIdentity: SharedSQLiteStatement

  private val __preparedStmtOfUpdateExpectedNetworkType: SharedSQLiteStatement

  private val __preparedStmtOfUpdateNetworkTypeResolved: SharedSQLiteStatement

  private val __preparedStmtOfUpdateDefaultPasswordPromptSuppressed: SharedSQLiteStatement

  private val __preparedStmtOfDeleteById: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAll: SharedSQLiteStatement

  init {
    this.__db = __db
    // Column order in this INSERT fixes the bind indices 1 to 15 below, so adding or moving a
    // column means changing the SQL and every bind call to match.
    this.__insertionAdapterOfDeviceDbEntity = object : EntityInsertionAdapter<DeviceDbEntity>(__db)
        {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `DeviceTable` (`device_id`,`alias`,`password`,`hd_mode`,`stream`,`res_arr_raw`,`sort_index`,`support_time_flag`,`time_status`,`device_type`,`imei`,`iccid`,`expected_four_g`,`network_type_resolved`,`suppress_default_password_prompt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: DeviceDbEntity) {
        statement.bindString(1, entity.deviceId)
        statement.bindString(2, entity.alias)
        statement.bindString(3, entity.password)
        // Booleans are stored as 1 or 0; the readers treat any nonzero value as true, so a stored
        // 2 would also read back as true.
        val _tmp: Int = if (entity.hdMode) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        // stream, sortIndex and timeStatus are Ints widened to Long for bindLong, so their values
        // are kept as they are.
        statement.bindLong(5, entity.stream.toLong())
        statement.bindString(6, entity.resArrRaw)
        statement.bindLong(7, entity.sortIndex.toLong())
        val _tmp_1: Int = if (entity.supportsTimeFlag) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindLong(9, entity.timeStatus.toLong())
        statement.bindString(10, entity.deviceType)
        statement.bindString(11, entity.imei)
        statement.bindString(12, entity.iccid)
        val _tmp_2: Int = if (entity.expectedFourG) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.networkTypeResolved) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.suppressDefaultPasswordPrompt) 1 else 0
        statement.bindLong(15, _tmp_4.toLong())
      }
    }
    // Same column list and bindings as the ignore adapter; only the conflict clause differs, so
    // schema changes must be made here, in the update adapter and in both readers.
    this.__insertionAdapterOfDeviceDbEntity_1 = object :
        EntityInsertionAdapter<DeviceDbEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `DeviceTable` (`device_id`,`alias`,`password`,`hd_mode`,`stream`,`res_arr_raw`,`sort_index`,`support_time_flag`,`time_status`,`device_type`,`imei`,`iccid`,`expected_four_g`,`network_type_resolved`,`suppress_default_password_prompt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: DeviceDbEntity) {
        statement.bindString(1, entity.deviceId)
        statement.bindString(2, entity.alias)
        statement.bindString(3, entity.password)
        val _tmp: Int = if (entity.hdMode) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.stream.toLong())
        statement.bindString(6, entity.resArrRaw)
        statement.bindLong(7, entity.sortIndex.toLong())
        val _tmp_1: Int = if (entity.supportsTimeFlag) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindLong(9, entity.timeStatus.toLong())
        statement.bindString(10, entity.deviceType)
        statement.bindString(11, entity.imei)
        statement.bindString(12, entity.iccid)
        val _tmp_2: Int = if (entity.expectedFourG) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.networkTypeResolved) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.suppressDefaultPasswordPrompt) 1 else 0
        statement.bindLong(15, _tmp_4.toLong())
      }
    }
    this.__updateAdapterOfDeviceDbEntity = object :
        EntityDeletionOrUpdateAdapter<DeviceDbEntity>(__db) {
      // UPDATE OR ABORT rolls back just this statement on a constraint violation, and the error
      // surfaces to update, whose transaction then ends without being marked successful.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `DeviceTable` SET `device_id` = ?,`alias` = ?,`password` = ?,`hd_mode` = ?,`stream` = ?,`res_arr_raw` = ?,`sort_index` = ?,`support_time_flag` = ?,`time_status` = ?,`device_type` = ?,`imei` = ?,`iccid` = ?,`expected_four_g` = ?,`network_type_resolved` = ?,`suppress_default_password_prompt` = ? WHERE `device_id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: DeviceDbEntity) {
        statement.bindString(1, entity.deviceId)
        statement.bindString(2, entity.alias)
        statement.bindString(3, entity.password)
        val _tmp: Int = if (entity.hdMode) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.stream.toLong())
        statement.bindString(6, entity.resArrRaw)
        statement.bindLong(7, entity.sortIndex.toLong())
        val _tmp_1: Int = if (entity.supportsTimeFlag) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindLong(9, entity.timeStatus.toLong())
        statement.bindString(10, entity.deviceType)
        statement.bindString(11, entity.imei)
        statement.bindString(12, entity.iccid)
        val _tmp_2: Int = if (entity.expectedFourG) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.networkTypeResolved) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.suppressDefaultPasswordPrompt) 1 else 0
        statement.bindLong(15, _tmp_4.toLong())
        // Index 16 fills the WHERE clause with deviceId. Because index 1 writes the same value
        // into device_id, the row key stays unchanged, and an entity whose id matches no row
        // updates nothing.
        statement.bindString(16, entity.deviceId)
      }
    }
    // Writes the time-flag support and the time status together in one statement, so the two
    // columns cannot be left half updated by this call.
    this.__preparedStmtOfUpdateTimeFlagCapability = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String =
            "\n        UPDATE DeviceTable\n        SET support_time_flag = ?,\n            time_status = ?\n        WHERE device_id = ?\n        "
        return _query
      }
    }
    // Changes only device_type and leaves every other column as it was.
    this.__preparedStmtOfUpdateDeviceType = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String =
            "\n        UPDATE DeviceTable\n        SET device_type = ?\n        WHERE device_id = ?\n        "
        return _query
      }
    }
    // Writes imei and iccid together for the row matching device_id.
    this.__preparedStmtOfUpdateDeviceNetworkIdentity = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String =
            "\n        UPDATE DeviceTable\n        SET imei = ?,\n            iccid = ?\n        WHERE device_id = ?\n        "
        return _query
      }
    }
    // Besides storing the new expected type, this statement forces network_type_resolved to 0. The
    // row therefore reads as unresolved until updateNetworkTypeResolved sets it again.
    this.__preparedStmtOfUpdateExpectedNetworkType = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String =
            "\n        UPDATE DeviceTable\n        SET expected_four_g = ?,\n            network_type_resolved = 0\n        WHERE device_id = ?\n        "
        return _query
      }
    }
    // Sets only the resolved flag; the expected type is left as it was.
    this.__preparedStmtOfUpdateNetworkTypeResolved = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String =
            "\n        UPDATE DeviceTable\n        SET network_type_resolved = ?\n        WHERE device_id = ?\n        "
        return _query
      }
    }
    // Stores the suppress flag for one device, keyed by device_id.
    this.__preparedStmtOfUpdateDefaultPasswordPromptSuppressed = object :
        SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String =
            "\n        UPDATE DeviceTable\n        SET suppress_default_password_prompt = ?\n        WHERE device_id = ?\n        "
        return _query
      }
    }
    // Deletes the rows whose device_id equals the bound argument.
    this.__preparedStmtOfDeleteById = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM DeviceTable WHERE device_id = ?"
        return _query
      }
    }
    // No WHERE clause, so this statement clears the whole table.
    this.__preparedStmtOfDeleteAll = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM DeviceTable"
        return _query
      }
    }
  }

  /**
   * Returns the rowid reported by insertAndReturnId; Android reports -1 when the statement
   * inserted nothing, which is the case when OR IGNORE skipped a conflicting row.
   */
  public override fun insertIgnore(device: DeviceDbEntity): Long {
    // Throws if called inside a suspending transaction, because this method blocks the calling
    // thread.
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // If this insert throws, setTransactionSuccessful is skipped, so the endTransaction in
      // finally rolls the transaction back.
      val _result: Long = __insertionAdapterOfDeviceDbEntity.insertAndReturnId(device)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * The whole list is written in one transaction, so if any row throws, none of them are kept; an
   * empty list still opens and commits an empty transaction.
   */
  public override fun insertOrReplace(devices: List<DeviceDbEntity>): Unit {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      __insertionAdapterOfDeviceDbEntity_1.insert(devices)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Returns the number of rows changed, which is 0 when no row has the entity's device_id.
   */
  public override fun update(device: DeviceDbEntity): Int {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // handle binds the entity, executes the UPDATE and returns the count of affected rows.
      val _total: Int = __updateAdapterOfDeviceDbEntity.handle(device)
      __db.setTransactionSuccessful()
      return _total
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Follows the pattern shared by the single-column writers: acquire the shared statement, bind
   * arguments, execute inside a transaction, and release in an outer finally so the statement goes
   * back even if execution throws.
   */
  public override fun updateTimeFlagCapability(
    deviceId: String,
    supportsTimeFlag: Boolean,
    timeStatus: Int,
  ): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateTimeFlagCapability.acquire()
    var _argIndex: Int = 1
    // For example, supportsTimeFlag true with timeStatus 3 binds 1 and 3, then binds the device id
    // third for the WHERE placeholder.
    val _tmp: Int = if (supportsTimeFlag) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, timeStatus.toLong())
    _argIndex = 3
    _stmt.bindString(_argIndex, deviceId)
    try {
      __db.beginTransaction()
      try {
        // executeUpdateDelete returns the number of rows changed, so 0 means no row has this
        // device_id.
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateTimeFlagCapability.release(_stmt)
    }
  }

  /**
   * Parameter 1 is the new type and parameter 2 is the key; swapping the two binds would search
   * for the type as an id.
   */
  public override fun updateDeviceType(deviceId: String, deviceType: String): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateDeviceType.acquire()
    var _argIndex: Int = 1
    _stmt.bindString(_argIndex, deviceType)
    _argIndex = 2
    _stmt.bindString(_argIndex, deviceId)
    try {
      __db.beginTransaction()
      try {
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateDeviceType.release(_stmt)
    }
  }

  /**
   * Binds imei and iccid before deviceId to match the SET-then-WHERE order of the placeholders.
   */
  public override fun updateDeviceNetworkIdentity(
    deviceId: String,
    imei: String,
    iccid: String,
  ): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateDeviceNetworkIdentity.acquire()
    var _argIndex: Int = 1
    _stmt.bindString(_argIndex, imei)
    _argIndex = 2
    _stmt.bindString(_argIndex, iccid)
    _argIndex = 3
    _stmt.bindString(_argIndex, deviceId)
    try {
      __db.beginTransaction()
      try {
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateDeviceNetworkIdentity.release(_stmt)
    }
  }

  /**
   * Returns the count of matched rows; each of those rows also has its resolved flag cleared to 0
   * by the SQL.
   */
  public override fun updateExpectedNetworkType(deviceId: String, expectedFourG: Boolean): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateExpectedNetworkType.acquire()
    var _argIndex: Int = 1
    val _tmp: Int = if (expectedFourG) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 2
    _stmt.bindString(_argIndex, deviceId)
    try {
      __db.beginTransaction()
      try {
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateExpectedNetworkType.release(_stmt)
    }
  }

  /**
   * Binds the flag as 1 or 0 into the single SET placeholder, then binds the key.
   */
  public override fun updateNetworkTypeResolved(deviceId: String, resolved: Boolean): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateNetworkTypeResolved.acquire()
    var _argIndex: Int = 1
    val _tmp: Int = if (resolved) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 2
    _stmt.bindString(_argIndex, deviceId)
    try {
      __db.beginTransaction()
      try {
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateNetworkTypeResolved.release(_stmt)
    }
  }

  /**
   * Same acquire, bind, transaction and release sequence as the other flag writers, acting on
   * suppress_default_password_prompt.
   */
  public override fun updateDefaultPasswordPromptSuppressed(deviceId: String, suppressed: Boolean):
      Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement =
        __preparedStmtOfUpdateDefaultPasswordPromptSuppressed.acquire()
    var _argIndex: Int = 1
    val _tmp: Int = if (suppressed) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 2
    _stmt.bindString(_argIndex, deviceId)
    try {
      __db.beginTransaction()
      try {
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateDefaultPasswordPromptSuppressed.release(_stmt)
    }
  }

  /**
   * Returns the number of rows deleted, which is 0 for an unknown id.
   */
  public override fun deleteById(deviceId: String): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteById.acquire()
    var _argIndex: Int = 1
    _stmt.bindString(_argIndex, deviceId)
    try {
      __db.beginTransaction()
      try {
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt)
    }
  }

  /**
   * Binds nothing, since the DELETE has no placeholders, and returns how many rows were removed.
   */
  public override fun deleteAll(): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteAll.acquire()
    try {
      __db.beginTransaction()
      try {
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt)
    }
  }

  /**
   * Returns every device ordered by ascending sort_index; SQL leaves the relative order of rows
   * with equal sort_index unspecified.
   */
  public override fun getAll(): List<DeviceDbEntity> {
    val _sql: String = "\n        SELECT * FROM DeviceTable\n        ORDER BY sort_index ASC\n        "
    // The 0 tells the pooled query to expect no bind arguments.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    // The read runs without an explicit transaction, as a single SELECT.
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      // getColumnIndexOrThrow fails if a column is missing, so the table schema and these names
      // must stay in step.
      val _cursorIndexOfDeviceId: Int = getColumnIndexOrThrow(_cursor, "device_id")
      val _cursorIndexOfAlias: Int = getColumnIndexOrThrow(_cursor, "alias")
      val _cursorIndexOfPassword: Int = getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfHdMode: Int = getColumnIndexOrThrow(_cursor, "hd_mode")
      val _cursorIndexOfStream: Int = getColumnIndexOrThrow(_cursor, "stream")
      val _cursorIndexOfResArrRaw: Int = getColumnIndexOrThrow(_cursor, "res_arr_raw")
      val _cursorIndexOfSortIndex: Int = getColumnIndexOrThrow(_cursor, "sort_index")
      val _cursorIndexOfSupportsTimeFlag: Int = getColumnIndexOrThrow(_cursor,
          "support_time_flag")
      val _cursorIndexOfTimeStatus: Int = getColumnIndexOrThrow(_cursor, "time_status")
      val _cursorIndexOfDeviceType: Int = getColumnIndexOrThrow(_cursor, "device_type")
      val _cursorIndexOfImei: Int = getColumnIndexOrThrow(_cursor, "imei")
      val _cursorIndexOfIccid: Int = getColumnIndexOrThrow(_cursor, "iccid")
      val _cursorIndexOfExpectedFourG: Int = getColumnIndexOrThrow(_cursor,
          "expected_four_g")
      val _cursorIndexOfNetworkTypeResolved: Int = getColumnIndexOrThrow(_cursor,
          "network_type_resolved")
      val _cursorIndexOfSuppressDefaultPasswordPrompt: Int =
          getColumnIndexOrThrow(_cursor, "suppress_default_password_prompt")
      // Presizes the list from the cursor's row count, so building the list does not need to
      // reallocate.
      val _result: MutableList<DeviceDbEntity> = ArrayList<DeviceDbEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: DeviceDbEntity
        val _tmpDeviceId: String
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId)
        val _tmpAlias: String
        _tmpAlias = _cursor.getString(_cursorIndexOfAlias)
        val _tmpPassword: String
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword)
        val _tmpHdMode: Boolean
        val _tmp: Int
        _tmp = _cursor.getInt(_cursorIndexOfHdMode)
        // Stored integers become Booleans by testing for nonzero, the inverse of the 1-or-0
        // binding used on writes.
        _tmpHdMode = _tmp != 0
        val _tmpStream: Int
        _tmpStream = _cursor.getInt(_cursorIndexOfStream)
        val _tmpResArrRaw: String
        _tmpResArrRaw = _cursor.getString(_cursorIndexOfResArrRaw)
        val _tmpSortIndex: Int
        _tmpSortIndex = _cursor.getInt(_cursorIndexOfSortIndex)
        val _tmpSupportsTimeFlag: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfSupportsTimeFlag)
        _tmpSupportsTimeFlag = _tmp_1 != 0
        val _tmpTimeStatus: Int
        _tmpTimeStatus = _cursor.getInt(_cursorIndexOfTimeStatus)
        val _tmpDeviceType: String
        _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType)
        val _tmpImei: String
        _tmpImei = _cursor.getString(_cursorIndexOfImei)
        val _tmpIccid: String
        _tmpIccid = _cursor.getString(_cursorIndexOfIccid)
        val _tmpExpectedFourG: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfExpectedFourG)
        _tmpExpectedFourG = _tmp_2 != 0
        val _tmpNetworkTypeResolved: Boolean
        val _tmp_3: Int
        _tmp_3 = _cursor.getInt(_cursorIndexOfNetworkTypeResolved)
        _tmpNetworkTypeResolved = _tmp_3 != 0
        val _tmpSuppressDefaultPasswordPrompt: Boolean
        val _tmp_4: Int
        _tmp_4 = _cursor.getInt(_cursorIndexOfSuppressDefaultPasswordPrompt)
        _tmpSuppressDefaultPasswordPrompt = _tmp_4 != 0
        // Arguments are positional and must follow the DeviceDbEntity constructor order, which
        // matches the column order used on insert.
        _item = DeviceDbEntity(_tmpDeviceId,_tmpAlias,_tmpPassword,_tmpHdMode,_tmpStream,_tmpResArrRaw,_tmpSortIndex,_tmpSupportsTimeFlag,_tmpTimeStatus,_tmpDeviceType,_tmpImei,_tmpIccid,_tmpExpectedFourG,_tmpNetworkTypeResolved,_tmpSuppressDefaultPasswordPrompt)
        _result.add(_item)
      }
      return _result
    } finally {
      // Closes the cursor and returns the query object to its pool even if mapping a row throws.
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Looks up one device by id; LIMIT 1 stops after the first match, and the method returns null
   * when no row matches.
   */
  public override fun getById(deviceId: String): DeviceDbEntity? {
    val _sql: String =
        "\n        SELECT * FROM DeviceTable\n        WHERE device_id = ?\n        LIMIT 1\n        "
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, deviceId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfDeviceId: Int = getColumnIndexOrThrow(_cursor, "device_id")
      val _cursorIndexOfAlias: Int = getColumnIndexOrThrow(_cursor, "alias")
      val _cursorIndexOfPassword: Int = getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfHdMode: Int = getColumnIndexOrThrow(_cursor, "hd_mode")
      val _cursorIndexOfStream: Int = getColumnIndexOrThrow(_cursor, "stream")
      val _cursorIndexOfResArrRaw: Int = getColumnIndexOrThrow(_cursor, "res_arr_raw")
      val _cursorIndexOfSortIndex: Int = getColumnIndexOrThrow(_cursor, "sort_index")
      val _cursorIndexOfSupportsTimeFlag: Int = getColumnIndexOrThrow(_cursor,
          "support_time_flag")
      val _cursorIndexOfTimeStatus: Int = getColumnIndexOrThrow(_cursor, "time_status")
      val _cursorIndexOfDeviceType: Int = getColumnIndexOrThrow(_cursor, "device_type")
      val _cursorIndexOfImei: Int = getColumnIndexOrThrow(_cursor, "imei")
      val _cursorIndexOfIccid: Int = getColumnIndexOrThrow(_cursor, "iccid")
      val _cursorIndexOfExpectedFourG: Int = getColumnIndexOrThrow(_cursor,
          "expected_four_g")
      val _cursorIndexOfNetworkTypeResolved: Int = getColumnIndexOrThrow(_cursor,
          "network_type_resolved")
      val _cursorIndexOfSuppressDefaultPasswordPrompt: Int =
          getColumnIndexOrThrow(_cursor, "suppress_default_password_prompt")
      // Only the first row is read, because the query returns at most one row.
      val _result: DeviceDbEntity?
      if (_cursor.moveToFirst()) {
        val _tmpDeviceId: String
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId)
        val _tmpAlias: String
        _tmpAlias = _cursor.getString(_cursorIndexOfAlias)
        val _tmpPassword: String
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword)
        val _tmpHdMode: Boolean
        val _tmp: Int
        _tmp = _cursor.getInt(_cursorIndexOfHdMode)
        _tmpHdMode = _tmp != 0
        val _tmpStream: Int
        _tmpStream = _cursor.getInt(_cursorIndexOfStream)
        val _tmpResArrRaw: String
        _tmpResArrRaw = _cursor.getString(_cursorIndexOfResArrRaw)
        val _tmpSortIndex: Int
        _tmpSortIndex = _cursor.getInt(_cursorIndexOfSortIndex)
        val _tmpSupportsTimeFlag: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfSupportsTimeFlag)
        _tmpSupportsTimeFlag = _tmp_1 != 0
        val _tmpTimeStatus: Int
        _tmpTimeStatus = _cursor.getInt(_cursorIndexOfTimeStatus)
        val _tmpDeviceType: String
        _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType)
        val _tmpImei: String
        _tmpImei = _cursor.getString(_cursorIndexOfImei)
        val _tmpIccid: String
        _tmpIccid = _cursor.getString(_cursorIndexOfIccid)
        val _tmpExpectedFourG: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfExpectedFourG)
        _tmpExpectedFourG = _tmp_2 != 0
        val _tmpNetworkTypeResolved: Boolean
        val _tmp_3: Int
        _tmp_3 = _cursor.getInt(_cursorIndexOfNetworkTypeResolved)
        _tmpNetworkTypeResolved = _tmp_3 != 0
        val _tmpSuppressDefaultPasswordPrompt: Boolean
        val _tmp_4: Int
        _tmp_4 = _cursor.getInt(_cursorIndexOfSuppressDefaultPasswordPrompt)
        _tmpSuppressDefaultPasswordPrompt = _tmp_4 != 0
        _result =
            DeviceDbEntity(_tmpDeviceId,_tmpAlias,_tmpPassword,_tmpHdMode,_tmpStream,_tmpResArrRaw,_tmpSortIndex,_tmpSupportsTimeFlag,_tmpTimeStatus,_tmpDeviceType,_tmpImei,_tmpIccid,_tmpExpectedFourG,_tmpNetworkTypeResolved,_tmpSuppressDefaultPasswordPrompt)
      } else {
        // Reached when the cursor is empty, meaning no device has this id.
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * COUNT(*) yields exactly one row even for an empty table, giving 0 there.
   */
  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM DeviceTable"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _result: Int
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0)
      } else {
        _result = 0
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns the largest sort_index, or -1 when the table is empty. For example, indexes 0, 1 and 4
   * give 4, and an empty table gives -1, so adding 1 gives 0.
   */
  public override fun maxSortIndex(): Int {
    // COALESCE turns the NULL that MAX returns on an empty table into -1.
    val _sql: String = "SELECT COALESCE(MAX(sort_index), -1) FROM DeviceTable"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _result: Int
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0)
      } else {
        // This 0 fallback applies only if the cursor returns no row at all, which differs from the
        // -1 that COALESCE gives for an empty table.
        _result = 0
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns an empty list because every column maps to String, Int or an integer-stored Boolean,
   * so no type converters are involved.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList<Class<*>>()
  }
}
