/*
 * Manages log files kept per LogSource in subdirectories of filesDir: it lists them newest first,
 * previews the tail of one, looks one up, deletes files and zips recent ones into cacheDir. Every
 * per-file call goes through resolveFile, which places a bare file name inside the source's
 * directory and rejects blank names or names with path separators. nowMsProvider supplies the
 * clock for both the export cutoff and the zip name timestamp.
 */
package com.pelvivio.look_cam.stability.logs

import com.pelvivio.look_cam.common.time.formatFileTimestampYyyyMmDdHhMmSs
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LogCompassRepository(
    private val filesDir: File,
    private val cacheDir: File,
    private val nowMsProvider: () -> Long = { System.currentTimeMillis() },
) {
    // If the directory is missing or unreadable, listFiles yields null and an empty list is
    // returned.
    fun list(source: LogSource): List<LogFileItem> {
        val dir = sourceDir(source)
        val files = dir.listFiles()?.filter { it.isFile }.orEmpty()
        return files
            .sortedByDescending { it.lastModified() }
            .map { f ->
                LogFileItem(
                    fileName = f.name,
                    lastModifiedAtMs = f.lastModified(),
                    sizeBytes = f.length(),
                )
            }
    }

    /** The files of [source], newest first, for callers that need the File itself. */
    fun listFiles(source: LogSource): List<File> =
        sourceDir(source).listFiles()?.filter { it.isFile }.orEmpty().sortedByDescending { it.lastModified() }

    fun readTailText(
        source: LogSource,
        fileName: String,
        maxBytes: Int = 300_000,
    ): String {
        val f = resolveFile(source, fileName)
        if (!f.exists() || !f.isFile) return ""

        // A negative maxBytes counts as zero, so the result is empty and the file is never opened.
        val want = maxBytes.coerceAtLeast(0).toLong()
        if (want == 0L) return ""

        RandomAccessFile(f, "r").use { raf ->
            val fileLen = raf.length().coerceAtLeast(0L)
            // Only the last want bytes are read; for example, a 1,000,000-byte file with the
            // default 300,000 starts at offset 700,000.
            val start = (fileLen - want).coerceAtLeast(0L)
            val n = (fileLen - start).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            raf.seek(start)
            val buf = ByteArray(n)
            raf.readFully(buf)
            // A byte offset can split a multi-byte UTF-8 character, and the decoder replaces such
            // partial leading bytes.
            var out = String(buf, Charsets.UTF_8)
            // The marker appears only when bytes before start were skipped.
            if (start > 0L) {
                out = "…(tail preview, truncated)\n$out"
            }
            return out
        }
    }

    fun getFile(
        source: LogSource,
        fileName: String,
    ): File {
        val f = resolveFile(source, fileName)
        // Unlike readTailText and delete, a missing file is an error here rather than an empty
        // result.
        if (!f.exists() || !f.isFile) throw IllegalStateException("Log file not found: source=$source fileName=$fileName")
        return f
    }

    fun exportZip(
        source: LogSource,
        days: Int = 7,
    ): File {
        val dir = sourceDir(source)
        val windowDays = days.coerceAtLeast(0)
        // Files modified at or after this cutoff are exported; for example, days 7 at time T gives
        // T minus 604,800,000 ms.
        val cutoffMs = nowMsProvider() - TimeUnit.DAYS.toMillis(windowDays.toLong())
        val candidates =
            dir.listFiles()
                .orEmpty()
                .filter { it.isFile }
                .filter { it.lastModified() >= cutoffMs }
                .sortedByDescending { it.lastModified() }

        // The name has one-second resolution, so a second export of the same source within that
        // second replaces the earlier zip.
        val exportDir = File(cacheDir, EXPORT_DIR).apply { mkdirs() }
        val zipFile =
            File(exportDir, buildExportZipName(source))

        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), 8 * 1024)).use { zos ->
            candidates.forEach { f ->
                zos.putNextEntry(ZipEntry(f.name))
                BufferedInputStream(FileInputStream(f), 8 * 1024).use { input ->
                    input.copyTo(zos)
                }
                zos.closeEntry()
            }
        }
        return zipFile
    }

    fun delete(
        source: LogSource,
        fileName: String,
    ): Boolean {
        val f = resolveFile(source, fileName)
        if (!f.exists() || !f.isFile) return false
        // False covers both a missing file and a failed deletion.
        return f.delete()
    }

    fun clearAll(source: LogSource): Int {
        val dir = sourceDir(source)
        val files = dir.listFiles()?.filter { it.isFile }.orEmpty()
        var deleted = 0
        // Only successful deletions are counted, and subdirectories are skipped.
        files.forEach { f ->
            if (f.delete()) deleted++
        }
        return deleted
    }

    private fun sourceDir(source: LogSource): File =
        when (source) {
            LogSource.CRASH -> File(filesDir, CRASH_DIR)
            LogSource.XLOG -> File(filesDir, XLOG_DIR)
        }

    private fun resolveFile(
        source: LogSource,
        fileName: String,
    ): File {
        // Surrounding whitespace is dropped, so " a.log " resolves to a.log.
        val safeName = fileName.trim()
        if (safeName.isBlank()) throw IllegalArgumentException("fileName is blank")
        // Defense in depth: prevent path traversal.
        if (safeName.contains('/') || safeName.contains('\\')) throw IllegalArgumentException("Invalid fileName: $fileName")
        return File(sourceDir(source), safeName)
    }

    private fun buildExportZipName(source: LogSource): String {
        val stamp = formatFileTimestampYyyyMmDdHhMmSs(nowMsProvider(), timeZone = TimeZone.getDefault())
        return "logs_${source.argValue}_$stamp.zip"
    }

    private companion object {
        private const val XLOG_DIR = "logs/xlog"
        private const val CRASH_DIR = "logs/crash"
        private const val EXPORT_DIR = "log-export"
    }
}
