/*
 * Configures XLog so records go both to logcat and to date-named files under logs/xlog in the
 * app's files directory. Debug builds log at DEBUG level and others at INFO, and debug builds also
 * print the file settings to logcat. createFilePrinter attaches a size-based single-backup
 * rollover and a clean strategy that removes files older than seven days or outside the twenty
 * newest.
 */
package com.pelvivio.look_cam.common.log

import android.content.Context
import android.util.Log

import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * XLog 初始化器，负责配置文件输出目录、滚动策略与回收策略。
 */
internal object XLogInitializer {
    private const val TAG = "XLogInitializer"
    private const val DEFAULT_LOG_DIR = "logs/xlog"
    /**
     * 2 MiB: a file rolls over to its .bak once it grows past 2,097,152 bytes.
     */
    private const val DEFAULT_MAX_FILE_SIZE_BYTES = 2 * 1024 * 1024L
    private const val DEFAULT_MAX_FILE_COUNT = 20
    private const val DEFAULT_KEEP_DAYS = 7L

    /**
     * 初始化 XLog 的全局配置。
     *
     * @param context 用于定位应用私有目录的上下文。
     * @param isDebug 是否开启更详细的日志级别。
     */
    fun init(context: Context, isDebug: Boolean) {
        val logDir = File(context.filesDir, DEFAULT_LOG_DIR)
        logDir.mkdirs()

        val configuration = LogConfiguration.Builder()
            .logLevel(if (isDebug) Log.DEBUG else Log.INFO)
            .tag("look-cam")
            .build()

        val filePrinter = createFilePrinter(
            logDir = logDir,
            maxFileSizeBytes = DEFAULT_MAX_FILE_SIZE_BYTES,
            maxFileCount = DEFAULT_MAX_FILE_COUNT,
            keepDays = DEFAULT_KEEP_DAYS
        )

        if (isDebug) {
            Log.i(
                TAG,
                "XLog file logging enabled. " +
                    "dir=${logDir.absolutePath}, " +
                    "maxFileSize=${DEFAULT_MAX_FILE_SIZE_BYTES}B, " +
                    "maxFiles=$DEFAULT_MAX_FILE_COUNT, " +
                    "keepDays=$DEFAULT_KEEP_DAYS"
            )
        }
        // Both printers receive every record that passes the configured level.
        XLog.init(configuration, AndroidPrinter(), filePrinter)
    }

    /**
     * 创建文件打印器，包含滚动与回收策略。
     *
     * @param logDir 日志文件输出目录。
     * @param maxFileSizeBytes 单个文件允许的最大字节数。
     * @param maxFileCount 目录允许保留的最大文件数量。
     * @param keepDays 日志文件保留的天数。
     * @return 配置完成的 [FilePrinter]。
     */
    private fun createFilePrinter(
        logDir: File,
        maxFileSizeBytes: Long,
        maxFileCount: Int,
        keepDays: Long
    ): FilePrinter {
        // A file is cleaned if either rule matches: last modified more than keepDays ago (7 days
        // is 604,800,000 ms), or outside the newest maxFileCount files.
        val cleanStrategy = CompositeCleanStrategy(
            listOf(
                FileLastModifiedCleanStrategy(TimeUnit.DAYS.toMillis(keepDays)),
                MaxFileCountCleanStrategy(maxFileCount)
            )
        )

        return FilePrinter.Builder(logDir.absolutePath)
            .fileNameGenerator(DateFileNameGenerator())
            .backupStrategy(LegacySingleBackupFileSizeStrategy(maxFileSizeBytes))
            .cleanStrategy(cleanStrategy)
            .build()
    }
}
