/*
 * Implements the alarm message DAO on a RoomDatabase. Writes run inside a transaction and reuse
 * prepared statements, while reads bind their arguments into a pooled query and map each cursor
 * row into an AlarmMessageDbEntity. The constructor builds the insertion adapter and the two
 * shared UPDATE statements once. Each method acquires and releases what it needs per call. Every
 * method calls assertNotSuspendingTransaction before it touches the database.
 */
package com.pelvivio.look_cam.datasource.message.db

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.newStringBuilder
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class AlarmMessageDao_Impl(
  __db: RoomDatabase,
) : AlarmMessageDao {
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR IGNORE statement and binds one entity into it per row. Only insertIgnore
   * uses it.
   */
  private val __insertionAdapterOfAlarmMessageDbEntity: EntityInsertionAdapter<AlarmMessageDbEntity>

  /**
   * Shared UPDATE statements must be acquired before binding and released after executing, so one
   * compiled statement serves repeated calls.
   */
  private val __preparedStmtOfUpdateFileUrls: SharedSQLiteStatement

  private val __preparedStmtOfMarkDeleted: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__insertionAdapterOfAlarmMessageDbEntity = object : EntityInsertionAdapter<AlarmMessageDbEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `AlarmMessageTable` (`id`,`datetime`,`devid`,`type`,`lat`,`lng`,`fileurls`,`delflag`) VALUES (?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column order of the INSERT, from id at 1 to
      // delflag at 8. delFlag is the only nullable value, so null is bound as SQL NULL, which
      // every delflag test in the queries treats like 0.
      protected override fun bind(statement: SupportSQLiteStatement, entity: AlarmMessageDbEntity) {
        statement.bindLong(1, entity.id)
        statement.bindString(2, entity.datetime)
        statement.bindString(3, entity.deviceId)
        statement.bindLong(4, entity.type.toLong())
        statement.bindDouble(5, entity.lat)
        statement.bindDouble(6, entity.lng)
        statement.bindString(7, entity.fileUrlsRaw)
        val _tmpDelFlag: Int? = entity.delFlag
        if (_tmpDelFlag == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDelFlag.toLong())
        }
      }
    }
    // The delflag condition keeps soft-deleted rows unchanged. For such a row the update counts 0.
    this.__preparedStmtOfUpdateFileUrls = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = """
        |
        |        UPDATE AlarmMessageTable
        |        SET fileurls = ?
        |        WHERE id = ? AND (delflag IS NULL OR delflag = 0)
        |        
        """.trimMargin()
        return _query
      }
    }
    this.__preparedStmtOfMarkDeleted = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = """
        |
        |        UPDATE AlarmMessageTable
        |        SET delflag = 1
        |        WHERE id = ?
        |        
        """.trimMargin()
        return _query
      }
    }
  }

  /**
   * The whole batch runs in one transaction, so a thrown error rolls back every insert in it,
   * while id conflicts are skipped, not thrown. Example: inserting ids 5 and 6 when 5 already
   * exists returns [-1, 6].
   */
  public override fun insertIgnore(messages: List<AlarmMessageDbEntity>): List<Long> {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      val _result: List<Long> = __insertionAdapterOfAlarmMessageDbEntity.insertAndReturnIdsList(messages)
      // If this call is missing, endTransaction rolls the work back instead of committing it.
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Values are bound in placeholder order: the URL text fills SET at 1 and the id fills WHERE at
   * 2. The result is 1 when a live row matched and 0 when the id is missing or soft-deleted.
   */
  public override fun updateFileUrls(id: Long, fileUrlsRaw: String): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateFileUrls.acquire()
    var _argIndex: Int = 1
    _stmt.bindString(_argIndex, fileUrlsRaw)
    _argIndex = 2
    _stmt.bindLong(_argIndex, id)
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
      // Release sits in the outer finally, so the statement goes back to the shared slot even when
      // the transaction throws.
      __preparedStmtOfUpdateFileUrls.release(_stmt)
    }
  }

  /**
   * The update sets delflag to 1 whatever its current value. Calling it again on a deleted row
   * still returns 1, and an unknown id returns 0.
   */
  public override fun markDeleted(messageId: Long): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfMarkDeleted.acquire()
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, messageId)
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
      __preparedStmtOfMarkDeleted.release(_stmt)
    }
  }

  /**
   * The SQL is rebuilt on every call because the IN list needs one placeholder per id. Three ids
   * give IN (?,?,?) with three values bound in list order. Unlike queryLatestMessages,
   * soft-deleted rows are returned, and a duplicated id still matches its row once.
   */
  public override fun getExistingMessages(ids: List<Long>): List<AlarmMessageDbEntity> {
    val _stringBuilder: StringBuilder = newStringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM AlarmMessageTable")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    val _argCount: Int = 0 + _inputSize
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, _argCount)
    var _argIndex: Int = 1
    for (_item: Long in ids) {
      _statement.bindLong(_argIndex, _item)
      _argIndex++
    }
    __db.assertNotSuspendingTransaction()
    // The cursor is opened on the calling thread. The mapping below walks it row by row.
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      // Column positions are resolved by name once, before the loop. A missing column throws
      // instead of reading the wrong index.
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfDatetime: Int = getColumnIndexOrThrow(_cursor, "datetime")
      val _cursorIndexOfDeviceId: Int = getColumnIndexOrThrow(_cursor, "devid")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfLat: Int = getColumnIndexOrThrow(_cursor, "lat")
      val _cursorIndexOfLng: Int = getColumnIndexOrThrow(_cursor, "lng")
      val _cursorIndexOfFileUrlsRaw: Int = getColumnIndexOrThrow(_cursor, "fileurls")
      val _cursorIndexOfDelFlag: Int = getColumnIndexOrThrow(_cursor, "delflag")
      // Capacity is preset from the cursor's row count. Each row becomes exactly one entity.
      val _result: MutableList<AlarmMessageDbEntity> = ArrayList<AlarmMessageDbEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item_1: AlarmMessageDbEntity
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpDatetime: String
        _tmpDatetime = _cursor.getString(_cursorIndexOfDatetime)
        val _tmpDeviceId: String
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId)
        val _tmpType: Int
        _tmpType = _cursor.getInt(_cursorIndexOfType)
        val _tmpLat: Double
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat)
        val _tmpLng: Double
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng)
        val _tmpFileUrlsRaw: String
        _tmpFileUrlsRaw = _cursor.getString(_cursorIndexOfFileUrlsRaw)
        val _tmpDelFlag: Int?
        if (_cursor.isNull(_cursorIndexOfDelFlag)) {
          _tmpDelFlag = null
        } else {
          _tmpDelFlag = _cursor.getInt(_cursorIndexOfDelFlag)
        }
        _item_1 = AlarmMessageDbEntity(_tmpId, _tmpDatetime, _tmpDeviceId, _tmpType, _tmpLat, _tmpLng,
            _tmpFileUrlsRaw, _tmpDelFlag)
        _result.add(_item_1)
      }
      return _result
    } finally {
      // The cursor is closed and the pooled query returned even when mapping throws.
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * deviceId is bound twice, once to "? IS NULL" and once to "devid = ?". With null the first test
   * is true and rows from every device qualify. With "A" and limit 20, at most 20 live rows of
   * device A come back, highest id first. In SQLite a negative limit means no upper bound.
   */
  public override fun queryLatestMessages(deviceId: String?, limit: Int): List<AlarmMessageDbEntity>
      {
    val _sql: String = """
        |
        |        SELECT * FROM AlarmMessageTable
        |        WHERE (? IS NULL OR devid = ?)
        |          AND (delflag IS NULL OR delflag = 0)
        |        ORDER BY id DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    val _argCount: Int = 3
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, _argCount)
    var _argIndex: Int = 1
    if (deviceId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, deviceId)
    }
    _argIndex = 2
    if (deviceId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, deviceId)
    }
    _argIndex = 3
    // The limit is bound as a value, not spliced into the SQL text.
    _statement.bindLong(_argIndex, limit.toLong())
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfDatetime: Int = getColumnIndexOrThrow(_cursor, "datetime")
      val _cursorIndexOfDeviceId: Int = getColumnIndexOrThrow(_cursor, "devid")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfLat: Int = getColumnIndexOrThrow(_cursor, "lat")
      val _cursorIndexOfLng: Int = getColumnIndexOrThrow(_cursor, "lng")
      val _cursorIndexOfFileUrlsRaw: Int = getColumnIndexOrThrow(_cursor, "fileurls")
      val _cursorIndexOfDelFlag: Int = getColumnIndexOrThrow(_cursor, "delflag")
      val _result: MutableList<AlarmMessageDbEntity> = ArrayList<AlarmMessageDbEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: AlarmMessageDbEntity
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpDatetime: String
        _tmpDatetime = _cursor.getString(_cursorIndexOfDatetime)
        val _tmpDeviceId: String
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId)
        val _tmpType: Int
        _tmpType = _cursor.getInt(_cursorIndexOfType)
        val _tmpLat: Double
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat)
        val _tmpLng: Double
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng)
        val _tmpFileUrlsRaw: String
        _tmpFileUrlsRaw = _cursor.getString(_cursorIndexOfFileUrlsRaw)
        val _tmpDelFlag: Int?
        if (_cursor.isNull(_cursorIndexOfDelFlag)) {
          _tmpDelFlag = null
        } else {
          _tmpDelFlag = _cursor.getInt(_cursorIndexOfDelFlag)
        }
        _item = AlarmMessageDbEntity(_tmpId, _tmpDatetime, _tmpDeviceId, _tmpType, _tmpLat, _tmpLng,
            _tmpFileUrlsRaw, _tmpDelFlag)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * No type converters are needed because every column is a number, a String or a nullable Int.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
