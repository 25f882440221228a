/*
 * Gathers cloud video clips already downloaded for one device from two places: rows of a SQLite
 * table read in read-only mode, and raw mp4 files in the Video folder under the cache root.
 * listForDevice merges both lists, and findDirectoryFallback looks up one file by its timestamp
 * and index. Paths from the database, and files found by the fallback, are canonicalized and kept
 * only if they sit inside videoPath. Device ids are matched case-insensitively against the real
 * and virtual aliases from PpcsIdConverter. Database errors never propagate; they give empty or
 * negative results instead.
 */
package com.pelvivio.look_cam.datasource.cloud

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.media.CloudDownloadedVideoArtifacts
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import java.io.File

class LegacyCloudDownloadDataSource(
    private val context: Context,
    private val logger: Logger
) {

    /**
     * Canonical, so that it can be compared by prefix with the canonical source paths built in
     * legacyFileOrNull.
     */
    private val rootPath: File by lazy { CacheRootPath.get(context).canonicalFile }

    /**
     * Canonical form of the folder used as the required path prefix for accepted database files,
     * and as the folder scanned for raw mp4 files.
     */
    private val videoPath: File by lazy { File(rootPath, "Video").canonicalFile }

    /**
     * Database records come first in the merged list, so when both sources point at the same
     * sourcePath, distinctBy keeps the database record. The result is then sorted newest first.
     */
    fun listForDevice(deviceId: String): List<LegacyCloudDownloadRecord> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return emptyList()
        val databasePath = context.getDatabasePath(DATABASE_NAME)
        val databaseRecords = if (!databasePath.isFile) {
            emptyList()
        } else {
            // A failed read is logged and treated as no rows, so the raw mp4 files are still
            // listed.
            runCatching { readLegacyRecords(databasePath, normalizedDeviceId) }
                .onFailure { throwable ->
                    logger.w(TAG, "legacy.cloud.database.read.failed device=$normalizedDeviceId", throwable)
                }
                .getOrDefault(emptyList())
        }
        val currentRawRecords = listCurrentRawMp4Files(normalizedDeviceId)
        return (databaseRecords + currentRawRecords)
            .distinctBy { it.sourcePath }
            .sortedByDescending { it.timestampMs }
    }

    fun findDirectoryFallback(
        deviceId: String,
        remoteFileId: Int,
        timestampMs: Long
    ): LegacyCloudDownloadRecord? {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank() || remoteFileId <= 0 || timestampMs <= 0L) return null
        // File names carry seconds, so the milliseconds are dropped: timestampMs 1700000000123
        // becomes 1700000000 and matches a file named 1_1700000000_5 when remoteFileId is 5.
        val timestampSeconds = timestampMs / 1_000L
        // A missing or unreadable folder gives null from listFiles, which becomes an empty scan
        // and a null result.
        return File(rootPath, "Video").listFiles()
            .orEmpty()
            .asSequence()
            .filter(File::isFile)
            .mapNotNull { file ->
                val match = LEGACY_FILE_ID_PATTERN.matchEntire(file.name) ?: return@mapNotNull null
                val fileTimestamp = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
                val fileIndex = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
                if (fileTimestamp != timestampSeconds || fileIndex != remoteFileId) return@mapNotNull null
                // A file with no database row at all is still accepted; it is skipped only if a
                // row names a different device.
                if (isOwnedByAnotherDevice(file.name, normalizedDeviceId)) return@mapNotNull null
                // This also checks that the file is non-empty, has no extension, and resolves to a
                // path inside videoPath.
                val source = legacyFileOrNull(file.absolutePath, file.name) ?: return@mapNotNull null
                // The timestamp is rebuilt from the seconds in the name, so it ends in 000 ms.
                LegacyCloudDownloadRecord(
                    legacyKey = "legacy:$normalizedDeviceId:${file.name}",
                    deviceId = normalizedDeviceId,
                    fileId = file.name,
                    displayName = file.name,
                    sourcePath = source.absolutePath,
                    timestampMs = fileTimestamp * 1_000L,
                    sizeBytes = source.length(),
                    candidateRemoteFileId = fileIndex
                )
            }
            .firstOrNull()
    }

    // Only non-empty, extension-less files inside the video directory are accepted.
    private fun legacyFileOrNull(path: String?, legacyFileId: String): File? {
        // The id must be "1_", then at least nine digits, an underscore, and an index.
        if (!LEGACY_FILE_ID_PATTERN.matches(legacyFileId)) return null
        val raw = path?.trim().orEmpty()
        if (raw.isBlank()) return null
        val source = runCatching {
            val file = File(raw)
            // Relative paths are resolved against rootPath after their leading separators are
            // stripped. Canonicalizing resolves ".." and links so the prefix test sees the real
            // location, and an exception here yields null.
            if (file.isAbsolute) file.canonicalFile else File(rootPath, raw.trimStart(File.separatorChar)).canonicalFile
        }.getOrNull() ?: return null
        if (
            !source.isFile ||
            source.length() <= 0L ||
            source.extension.isNotEmpty() ||
            !source.path.startsWith(videoPath.path.trimEnd(File.separatorChar) + File.separator)
        ) {
            return null
        }
        return source
    }

    private fun readLegacyRecords(databasePath: File, deviceId: String): List<LegacyCloudDownloadRecord> {
        // Only rows whose filetype equals CLOUD_FILE_TYPE are read. The nested use blocks close
        // the cursor and then the database, even on the early return.
        SQLiteDatabase.openDatabase(databasePath.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            database.query(
                "LocalFileModel",
                arrayOf("fileID", "devid", "fileName", "filePath", "fileTime", "fileSize", "filetype"),
                "filetype=?",
                arrayOf(CLOUD_FILE_TYPE.toString()),
                null,
                null,
                null
            ).use { cursor ->
                val records = ArrayList<LegacyCloudDownloadRecord>()
                while (cursor.moveToNext()) {
                    val recordDeviceId = cursor.getString(1)
                    // Rows with a blank devid, or one that matches no alias, are skipped.
                    if (!isDeviceMatch(recordDeviceId, deviceId)) continue
                    val legacyFileId = cursor.getString(0).orEmpty()
                    val source = legacyFileOrNull(cursor.getString(3), legacyFileId) ?: continue
                    // legacyFileOrNull has already checked this pattern, so this match only
                    // extracts the groups.
                    val match = LEGACY_FILE_ID_PATTERN.matchEntire(legacyFileId) ?: continue
                    val timestampSeconds = match.groupValues[1].toLongOrNull()
                    // A seconds value too long for a Long gives null from toLongOrNull, and the
                    // file's modification time is used instead.
                    val timestampMs = timestampSeconds?.times(1_000L) ?: source.lastModified()
                    val displayName = cursor.getString(2).orEmpty().ifBlank { source.name }
                    records += LegacyCloudDownloadRecord(
                        legacyKey = "legacy:$deviceId:$legacyFileId",
                        deviceId = deviceId,
                        fileId = legacyFileId,
                        displayName = displayName,
                        sourcePath = source.absolutePath,
                        timestampMs = timestampMs,
                        sizeBytes = cursor.getLong(5).takeIf { it > 0L } ?: source.length(),
                        candidateRemoteFileId = match.groupValues[2].toIntOrNull()
                    )
                }
                return records
            }
        }
    }

    /**
     * Names look like "<device>-cloud-<index>.mp4", matched case-insensitively. The device part
     * must match an alias, and the timestamp comes from the file's modification time.
     */
    private fun listCurrentRawMp4Files(deviceId: String): List<LegacyCloudDownloadRecord> {
        return videoPath.listFiles()
            .orEmpty()
            .asSequence()
            .filter(CloudDownloadedVideoArtifacts::isLegacyRawMp4)
            .mapNotNull { file ->
                val match = CURRENT_RAW_FILE_PATTERN.matchEntire(file.name) ?: return@mapNotNull null
                val recordDeviceId = match.groupValues[1].trim()
                if (!isDeviceMatch(recordDeviceId, deviceId)) return@mapNotNull null
                val fileIndex = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
                LegacyCloudDownloadRecord(
                    legacyKey = "legacy:$deviceId:${file.name}",
                    deviceId = deviceId,
                    fileId = file.name,
                    displayName = readLegacyDisplayName(file),
                    sourcePath = file.absolutePath,
                    timestampMs = file.lastModified(),
                    sizeBytes = file.length(),
                    candidateRemoteFileId = fileIndex
                )
            }
            .toList()
    }

    /**
     * A sidecar file named "<clip>.meta" gives the display name. Blank text, text starting with
     * "{", a missing file or a read error all fall back to the clip's own file name.
     */
    private fun readLegacyDisplayName(source: File): String {
        val companionName = File(source.parentFile, "${source.name}.meta")
        val raw = runCatching {
            if (companionName.isFile) companionName.readText(Charsets.UTF_8).trim() else null
        }.getOrNull().orEmpty()
        return (raw.takeIf { it.isNotBlank() && !it.startsWith("{") } ?: source.name)
    }

    /**
     * A blank stored id never matches, whatever is requested.
     */
    private fun isDeviceMatch(recordDeviceId: String?, requestedDeviceId: String): Boolean {
        val normalizedRecord = recordDeviceId?.trim().orEmpty()
        if (normalizedRecord.isBlank()) return false
        return deviceIdAliases(requestedDeviceId).any { it.equals(normalizedRecord, ignoreCase = true) }
    }

    // True as soon as one database row for this file names a different device.
    private fun isOwnedByAnotherDevice(fileId: String, requestedDeviceId: String): Boolean {
        val databasePath = context.getDatabasePath(DATABASE_NAME)
        if (!databasePath.isFile) return false
        // Any error while opening or querying yields false, so the file counts as unowned.
        return runCatching {
            SQLiteDatabase.openDatabase(databasePath.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
                database.query(
                    "LocalFileModel",
                    arrayOf("devid"),
                    "fileID=? AND filetype=?",
                    arrayOf(fileId, CLOUD_FILE_TYPE.toString()),
                    null,
                    null,
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        if (!isDeviceMatch(cursor.getString(0), requestedDeviceId)) return true
                    }
                }
            }
            false
        }.getOrDefault(false)
    }

    /**
     * Blank conversions are removed, and the set collapses aliases that are equal to the input.
     */
    private fun deviceIdAliases(deviceId: String): Set<String> {
        val normalized = deviceId.trim()
        return setOf(
            normalized,
            PpcsIdConverter.realToVirtual(normalized),
            PpcsIdConverter.virtualToReal(normalized)
        ).filter(String::isNotBlank).toSet()
    }

    private companion object {
        const val TAG = "LegacyCloudDownloads"
        const val DATABASE_NAME = "LocalFilesInfo.db"
        const val CLOUD_FILE_TYPE = 2
        /**
         * Group 1 is the timestamp in seconds and group 2 is the remote file index; the raw
         * pattern captures the device id and the index.
         */
        val LEGACY_FILE_ID_PATTERN = Regex("^1_(\\d{9,})_(\\d+)$")
        val CURRENT_RAW_FILE_PATTERN = Regex("^(.+)-cloud-(\\d+)\\.mp4$", RegexOption.IGNORE_CASE)
    }
}
