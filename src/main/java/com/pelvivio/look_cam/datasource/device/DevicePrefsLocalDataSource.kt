/*
 * Keeps a device list in the app database while mirroring it as Base64-encoded JSON in the legacy
 * preference store. Each public call except the thumbnail lookup first runs ensureImported, which
 * copies legacy entries into the database only when the device table is empty. Writes that change
 * ids, aliases, passwords, stream settings or membership then rewrite the whole legacy array
 * through mirrorDatabaseToLegacyPrefs. The capability and network updates touch only database
 * columns and skip the mirror, because the mirrored JSON carries none of those fields. Thumbnails
 * are files named by device id with a .jpg suffix inside a thumbnail folder under the cache root.
 */
package com.pelvivio.look_cam.datasource.device

import android.content.Context
import android.util.Base64
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.db.AppDatabase
import com.pelvivio.look_cam.datasource.db.buildAppDatabase
import com.pelvivio.look_cam.datasource.device.db.DeviceDbEntity
import com.pelvivio.look_cam.datasource.prefs.LegacyAppPreferenceStore
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The database parameter defaults to one built from the context, so a caller can pass a different
 * AppDatabase.
 */
class DevicePrefsLocalDataSource(
    private val context: Context,
    private val logger: Logger,
    private val database: AppDatabase = context.buildAppDatabase(),
) : DeviceLocalDataSource {

    init {
        // Runs once per instance at construction, before any read or write method can be called.
        MMKVManager.initialize(context)
    }

    override fun readDeviceList(): List<LocalDeviceEntity> {
        // Importing before the query lets the first read after an upgrade return devices that
        // exist only in the legacy store.
        ensureImported()
        return database.deviceDao().getAll().map {
            LocalDeviceEntity(
                deviceId = it.deviceId,
                alias = it.alias,
                index = it.sortIndex,
                deviceType = it.deviceType,
                supportsTimeFlag = it.supportsTimeFlag,
                timeStatus = it.timeStatus,
                imei = it.imei,
                iccid = it.iccid,
                expectedFourG = it.expectedFourG,
                networkTypeResolved = it.networkTypeResolved,
            )
        }
    }

    override fun readDevice(deviceId: String): LocalDeviceDetailEntity? {
        ensureImported()
        // The id is trimmed before lookup, so " cam1 " finds the row stored as "cam1"; an unknown
        // id gives null.
        val entity = database.deviceDao().getById(deviceId.trim()) ?: return null
        return LocalDeviceDetailEntity(
            deviceId = entity.deviceId,
            alias = entity.alias,
            password = entity.password.ifBlank { getFallbackPassword() },
            hdMode = entity.hdMode,
            stream = entity.stream,
            supportsTimeFlag = entity.supportsTimeFlag,
            timeStatus = entity.timeStatus,
            deviceType = entity.deviceType,
            imei = entity.imei,
            iccid = entity.iccid,
            expectedFourG = entity.expectedFourG,
            networkTypeResolved = entity.networkTypeResolved,
            suppressDefaultPasswordPrompt = entity.suppressDefaultPasswordPrompt
        )
    }

    override fun getDeviceThumbnailPath(deviceId: String): String? {
        if (deviceId.isBlank()) return null
        // Reading a path also creates the thumbnail folder when it is missing; the result is null
        // unless the image file itself exists.
        val thumbnailDir =
            File(getCacheRootPath(), "thumbnail").apply { if (!exists()) mkdirs() }
        val thumbnailFile = File(thumbnailDir, "$deviceId.jpg")
        return if (thumbnailFile.exists()) thumbnailFile.absolutePath else null
    }

    private fun getFallbackPassword(): String {
        return "123456"
    }

    override fun addDevice(
        deviceId: String,
        alias: String,
        password: String,
    ): Boolean {
        ensureImported()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return false
        // A blank alias falls back to the trimmed id, so adding "cam1" with alias "" stores alias
        // "cam1".
        val normalizedAlias = alias.ifBlank { normalizedDeviceId }
        val normalizedPassword = password.ifBlank { getFallbackPassword() }
        val dao = database.deviceDao()
        val inserted = dao.insertIgnore(
            DeviceDbEntity(
                deviceId = normalizedDeviceId,
                alias = normalizedAlias,
                password = normalizedPassword,
                hdMode = false,
                stream = 2,
                resArrRaw = defaultResArr().toString(),
                sortIndex = dao.maxSortIndex() + 1
            )
        ) != -1L
        if (inserted) {
            mirrorDatabaseToLegacyPrefs()
        }
        return inserted
    }

    override fun updateDevice(
        deviceId: String,
        alias: String,
        password: String,
    ): Boolean {
        ensureImported()
        val dao = database.deviceDao()
        val entity = dao.getById(deviceId.trim()) ?: return false
        // Blank arguments are not treated as keep-current: a blank alias becomes the device id and
        // a blank password becomes the fallback.
        val updated = dao.update(
            entity.copy(
                alias = alias.ifBlank { entity.deviceId },
                password = password.ifBlank { getFallbackPassword() },
            )
        ) > 0
        if (updated) {
            mirrorDatabaseToLegacyPrefs()
        }
        return updated
    }

    override fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String,
        password: String,
    ): Boolean {
        ensureImported()
        val normalizedOldId = oldDeviceId.trim()
        val normalizedNewId = newDeviceId.trim()
        if (normalizedOldId.isBlank() || normalizedNewId.isBlank()) return false

        val dao = database.deviceDao()
        val existing = dao.getById(normalizedOldId) ?: return false
        // Renaming onto an id another row already holds is refused, so no existing device is
        // overwritten.
        if (normalizedOldId != normalizedNewId && dao.getById(normalizedNewId) != null) {
            return false
        }

        // The copy keeps hdMode, stream, resolutions, sort index and all capability fields; only
        // id, alias and password change.
        val entity = existing.copy(
            deviceId = normalizedNewId,
            alias = alias.ifBlank { normalizedNewId },
            password = password.ifBlank { getFallbackPassword() },
        )
        // When the id changes, the row is deleted and reinserted because the id is the lookup key;
        // doing both in one transaction keeps a failed insert from losing the device.
        val updated = database.runInTransaction<Boolean> {
            if (normalizedOldId == normalizedNewId) {
                dao.update(entity) > 0
            } else {
                val deleted = dao.deleteById(normalizedOldId)
                // If nothing was deleted the new row is never inserted and the call reports false.
                if (deleted <= 0) {
                    false
                } else {
                    dao.insertOrReplace(listOf(entity))
                    // The thumbnail is moved so getDeviceThumbnailPath still finds the image under
                    // the new id.
                    renameThumbnailIfNeeded(normalizedOldId, normalizedNewId)
                    true
                }
            }
        }
        if (updated) {
            mirrorDatabaseToLegacyPrefs()
        }
        return updated
    }

    override fun updateDeviceStreamSettings(
        deviceId: String,
        hdMode: Boolean,
        stream: Int,
    ): Boolean {
        ensureImported()
        val dao = database.deviceDao()
        val entity = dao.getById(deviceId.trim()) ?: return false
        // The stream value is stored as given; no check ties it to an entry of the resolution
        // array.
        val updated = dao.update(
            entity.copy(
                hdMode = hdMode,
                stream = stream
            )
        ) > 0
        if (updated) {
            mirrorDatabaseToLegacyPrefs()
        }
        return updated
    }

    override fun deleteDevice(deviceId: String): Boolean {
        ensureImported()
        // Success means at least one row was removed; an unknown id returns false and skips the
        // mirror.
        val deleted = database.deviceDao().deleteById(deviceId.trim()) > 0
        if (deleted) {
            mirrorDatabaseToLegacyPrefs()
        }
        return deleted
    }

    /**
     * This and the next four update methods call dedicated DAO updates, return true only when a
     * row changed, and do not mirror to the legacy store.
     */
    override fun updateTimeFlagCapability(deviceId: String, supportsTimeFlag: Boolean, timeStatus: Int): Boolean {
        ensureImported()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return false
        return database.deviceDao().updateTimeFlagCapability(
            deviceId = normalizedDeviceId,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus
        ) > 0
    }

    override fun updateDeviceType(deviceId: String, deviceType: String): Boolean {
        ensureImported()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return false
        val normalizedDeviceType = deviceType.trim()
        // A blank type is rejected here, unlike IMEI and ICCID below, which may be stored blank
        // after trimming.
        if (normalizedDeviceType.isBlank()) return false
        return database.deviceDao().updateDeviceType(
            deviceId = normalizedDeviceId,
            deviceType = normalizedDeviceType
        ) > 0
    }

    override fun updateExpectedNetworkType(deviceId: String, expectedFourG: Boolean): Boolean {
        ensureImported()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return false
        return database.deviceDao().updateExpectedNetworkType(
            deviceId = normalizedDeviceId,
            expectedFourG = expectedFourG
        ) > 0
    }

    override fun updateDeviceNetworkIdentity(deviceId: String, imei: String, iccid: String): Boolean {
        ensureImported()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return false
        return database.deviceDao().updateDeviceNetworkIdentity(
            deviceId = normalizedDeviceId,
            imei = imei.trim(),
            iccid = iccid.trim()
        ) > 0
    }

    override fun updateNetworkTypeResolved(deviceId: String, resolved: Boolean): Boolean {
        ensureImported()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return false
        return database.deviceDao().updateNetworkTypeResolved(
            deviceId = normalizedDeviceId,
            resolved = resolved
        ) > 0
    }

    override fun updateDefaultPasswordPromptSuppressed(deviceId: String, suppressed: Boolean): Boolean {
        ensureImported()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return false
        return database.deviceDao().updateDefaultPasswordPromptSuppressed(
            deviceId = normalizedDeviceId,
            suppressed = suppressed
        ) > 0
    }

    override fun deleteAllDevices(): Int {
        ensureImported()
        val count = database.deviceDao().deleteAll()
        // The mirror runs even when nothing was deleted; it writes an empty array, so a later
        // ensureImported finds no legacy entries and does not restore the cleared devices.
        mirrorDatabaseToLegacyPrefs()
        return count
    }

    private fun readJsonArrayOrEmpty(): JSONArray {
        // A missing or blank stored value yields an empty array without logging.
        val raw = LegacyAppPreferenceStore.getDeviceInfoRaw(context)?.trim().orEmpty()
        if (raw.isBlank()) return JSONArray()
        val decoded =
            runCatching { String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8) }.onFailure {
                logger.w("DevicePrefsLocalDataSource", "decode device list failed", it)
            }
                .getOrElse {
                    // This return leaves readJsonArrayOrEmpty itself, so an undecodable Base64
                    // value never reaches the JSON parser.
                    return JSONArray()
                }
        // Malformed JSON is logged and treated as an empty list rather than thrown to the caller.
        return runCatching { JSONArray(decoded) }.onFailure {
            logger.w("DevicePrefsLocalDataSource", "parse device list json failed", it)
        }
            .getOrDefault(JSONArray())
    }

    private fun writeJsonArray(arr: JSONArray) {
        // Base64.DEFAULT inserts line breaks into long output; the decoder in readJsonArrayOrEmpty
        // uses the same flag and accepts them.
        val base64 = Base64.encodeToString(arr.toString().toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        LegacyAppPreferenceStore.setDeviceInfoRaw(context, base64)
    }

    private fun defaultResArr(): JSONArray {
        // Builds a fresh array on each call, with streams 1, 2 and 3; the default stream of 2 used
        // elsewhere matches the second entry.
        return JSONArray().apply {
            put(
                JSONObject().apply {
                    put("title", "1080P")
                    put("stream", 1)
                    put("level", 1)
                }
            )
            put(
                JSONObject().apply {
                    put("title", "720P")
                    put("stream", 2)
                    put("level", 2)
                }
            )
            put(
                JSONObject().apply {
                    put("title", "VGA")
                    put("stream", 3)
                    put("level", 2)
                }
            )
        }
    }

    private fun getCacheRootPath(): File {
        return CacheRootPath.get(context)
    }

    companion object {
        /**
         * The key names are shared by the import and mirror paths, so the legacy JSON round-trips
         * through both with the same field names.
         */
        private const val TAG = "DevicePrefsLocalDataSource"
        private const val KEY_DEV_ID = "g_devIdKey"
        private const val KEY_CAM_ALIAS = "g_camAliasKey"
        private const val KEY_CAM_PWD = "g_camPwdKey"
        private const val KEY_HD_MODE = "g_HDModeKey"
        private const val KEY_STREAM = "g_streamKey"
        private const val KEY_RES_ARR = "g_resArrKey"
        private const val KEY_INDEX = "g_indexKey"
    }

    // Imports devices from the legacy preference store when the database is still empty.
    @Synchronized
    private fun ensureImported() {
        // The import runs only while the table is empty; once any row exists the legacy store is
        // only ever written, never read again.
        if (database.deviceDao().count() > 0) return
        val jsonArray = readJsonArrayOrEmpty()
        if (jsonArray.length() == 0) return

        val entities = mutableListOf<DeviceDbEntity>()
        for (i in 0 until jsonArray.length()) {
            // Entries that are not objects or have a blank id are skipped; other fields fall back
            // to the same defaults addDevice uses.
            val obj = jsonArray.optJSONObject(i) ?: continue
            val deviceId = obj.optString(KEY_DEV_ID).orEmpty().trim()
            if (deviceId.isBlank()) continue
            entities += DeviceDbEntity(
                deviceId = deviceId,
                alias = obj.optString(KEY_CAM_ALIAS).orEmpty().trim().ifBlank { deviceId },
                password = obj.optString(KEY_CAM_PWD).orEmpty().trim().ifBlank { getFallbackPassword() },
                hdMode = obj.optBoolean(KEY_HD_MODE, false),
                stream = obj.optInt(KEY_STREAM, 2),
                resArrRaw = obj.optJSONArray(KEY_RES_ARR)?.toString().orEmpty()
                    .ifBlank { defaultResArr().toString() },
                sortIndex = if (obj.has(KEY_INDEX)) obj.optInt(KEY_INDEX, i) else i
            )
        }
        if (entities.isEmpty()) return
        // Rows are inserted in index order with replace semantics, so if two entries share an id,
        // the one with the higher index is written last and kept.
        database.runInTransaction {
            database.deviceDao().insertOrReplace(entities.sortedBy { it.sortIndex })
        }
    }

    // Keeps the legacy preference store in sync with the database contents.
    private fun mirrorDatabaseToLegacyPrefs() {
        val jsonArray = JSONArray()
        // The whole array is rebuilt from every stored row, so deletions and renames in the
        // database disappear from the legacy copy as well.
        database.deviceDao().getAll().forEach { entity ->
            jsonArray.put(
                JSONObject().apply {
                    put(KEY_DEV_ID, entity.deviceId)
                    put(KEY_CAM_ALIAS, entity.alias)
                    put(KEY_CAM_PWD, entity.password)
                    put(KEY_HD_MODE, entity.hdMode)
                    put(KEY_STREAM, entity.stream)
                    // The resolution array is written back as nested JSON, not as the raw text the
                    // database holds.
                    put(KEY_RES_ARR, parseResArr(entity.resArrRaw))
                    put(KEY_INDEX, entity.sortIndex)
                }
            )
        }
        writeJsonArray(jsonArray)
    }

    private fun parseResArr(raw: String): JSONArray {
        // Unparsable stored text is replaced by the default resolutions rather than failing the
        // mirror.
        return runCatching { JSONArray(raw) }.getOrElse { defaultResArr() }
    }

    private fun renameThumbnailIfNeeded(oldDeviceId: String, newDeviceId: String) {
        // Each early return leaves the files untouched: same id, no folder, no old image, or an
        // image already present under the new id, which is never overwritten.
        if (oldDeviceId == newDeviceId) {
            return
        }
        val thumbnailDir = File(getCacheRootPath(), "thumbnail")
        if (!thumbnailDir.exists()) {
            return
        }
        val oldFile = File(thumbnailDir, "$oldDeviceId.jpg")
        if (!oldFile.exists()) {
            return
        }
        val newFile = File(thumbnailDir, "$newDeviceId.jpg")
        if (newFile.exists()) {
            return
        }
        runCatching {
            // File.renameTo reports most failures through its boolean result, which is ignored
            // here, so only thrown exceptions reach the log.
            oldFile.renameTo(newFile)
        }.onFailure {
            logger.w(
                TAG,
                "rename thumbnail failed: $oldDeviceId -> $newDeviceId",
                it
            )
        }
    }
}
