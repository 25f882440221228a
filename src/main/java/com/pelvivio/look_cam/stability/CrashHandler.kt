/*
 * Writes a text report for each uncaught exception into filesDir/logs/crash and then passes the
 * crash on. install runs once per process and sets a Handler as the default, keeping the earlier
 * default in previous. When a thread dies, Handler prunes the folder, builds the report from
 * thread, app, device and breadcrumb data, and writes it. Its finally block then either forwards
 * to the earlier handler or kills the process. The report pulls text from
 * NavigationBreadcrumbStore and CrashBreadcrumbs, so whatever they hold at crash time ends up in
 * the file.
 */
package com.pelvivio.look_cam.stability

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.io.writeText
import kotlin.system.exitProcess
import kotlin.text.Charsets

/**
 * 崩溃落盘：把未处理异常写到 filesDir/logs/crash/，与 xlog 目录并列。
 */
object CrashHandler {
    private const val TAG = "CrashHandler"
    private const val CRASH_DIR = "logs/crash"
    /**
     * Files whose last-modified time is older than this many days are deleted on each crash,
     * before the count limit is applied.
     */
    private const val KEEP_DAYS = 7L
    /**
     * Applied before the new report is written, so right after a crash the folder can hold one
     * file more than this.
     */
    private const val MAX_FILES = 20

    /**
     * install reads this outside the lock on its fast path, so it must be volatile for other
     * threads to see the write made inside synchronized.
     */
    @Volatile
    private var installed = false

    /**
     * The default handler from before install, which Handler forwards to. It is written once,
     * under the lock in install.
     */
    private var previous: Thread.UncaughtExceptionHandler? = null

    /**
     * 安装到 [Thread.setDefaultUncaughtExceptionHandler]，并保留原有处理器以便转交。
     */
    fun install(context: Context) {
        // Double-checked: the outer test skips the lock once installed, and the inner one stops
        // two racing callers from both installing and chaining one Handler behind another.
        if (installed) return
        synchronized(this) {
            if (installed) return
            previous = Thread.getDefaultUncaughtExceptionHandler()
            // The application context is kept because the handler lives for the whole process, so
            // no Activity is held by it.
            val app = context.applicationContext
            Thread.setDefaultUncaughtExceptionHandler(Handler(app))
            installed = true
        }
    }

    private class Handler(private val context: Context) : Thread.UncaughtExceptionHandler {
        /**
         * Any failure while building or writing the report is only logged. The finally block runs
         * in every case, so the crash still reaches the earlier handler or ends the process.
         */
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                val dir = File(context.filesDir, CRASH_DIR)
                dir.mkdirs()
                // Pruning runs before the write, so the new report is never a candidate for
                // deletion.
                pruneOldFiles(dir)
                val nowMs = System.currentTimeMillis()
                // The time is second-level, and the pid keeps apart the names from two processes
                // crashing in the same second.
                val fileName = "crash_${formatForFileName(nowMs)}_pid${Process.myPid()}.txt"
                val outFile = File(dir, fileName)
                val content = buildCrashText(t, e, nowMs)
                outFile.writeText(content, Charsets.UTF_8)
            } catch (primary: Throwable) {
                Log.e(TAG, "Failed to persist crash report", primary)
            } finally {
                val prev = previous
                // The identity check keeps the crash from being handed back to this same handler,
                // which would recurse.
                if (prev != null && prev !== this) {
                    prev.uncaughtException(t, e)
                } else {
                    // With nothing to forward to, the process is ended here instead of running on
                    // after an uncaught exception.
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            }
        }

        /**
         * Builds key=value lines in blank-line-separated groups: time and thread, app, device, the
         * log folder path, the two breadcrumb sections, then the exception line and the full stack
         * trace.
         */
        private fun buildCrashText(thread: Thread, throwable: Throwable, timeMs: Long): String {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe and a
            // crash can come from any thread.
            val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }
            val timeStr = timeFmt.format(Date(timeMs))
            // Only the path of the xlog folder is written, not its contents, so a reader knows
            // where to find the matching logs.
            val xlogDir = File(context.filesDir, "logs/xlog").absolutePath
            val sb = StringBuilder()
            sb.appendLine("time=$timeStr")
            sb.appendLine("timeZone=${TimeZone.getDefault().id}")
            sb.appendLine("thread=${thread.name}")
            sb.appendLine("processPid=${Process.myPid()}")
            sb.appendLine()
            sb.appendLine("appPackage=${context.packageName}")
            sb.appendLine("appVersionName=V1.3.5")
            sb.appendLine("appVersionCode=2026080601")
            sb.appendLine("oemId=1")
            sb.appendLine()
            sb.appendLine("deviceManufacturer=${Build.MANUFACTURER}")
            sb.appendLine("deviceBrand=${Build.BRAND}")
            sb.appendLine("deviceModel=${Build.MODEL}")
            sb.appendLine("androidSdk=${Build.VERSION.SDK_INT}")
            sb.appendLine("androidRelease=${Build.VERSION.RELEASE}")
            sb.appendLine()
            sb.appendLine("xlogDir=$xlogDir")
            sb.appendLine()
            sb.appendLine(NavigationBreadcrumbStore.formatForCrashReport())
            sb.appendLine()
            sb.appendLine(CrashBreadcrumbs.formatForCrashReport())
            sb.appendLine()
            sb.appendLine("exception=${throwable.javaClass.name}: ${throwable.message}")
            sb.appendLine("stacktrace:")
            // The stack trace text includes the cause chain, which the message on the line above
            // does not.
            sb.appendLine(Log.getStackTraceString(throwable))
            return sb.toString()
        }
    }

    /**
     * Works in two passes. First it deletes files older than KEEP_DAYS. Then it lists again and,
     * if more than MAX_FILES remain, keeps the newest MAX_FILES by last-modified time; for
     * example, 25 recent files leave the 20 newest. A null listing ends pruning.
     */
    private fun pruneOldFiles(dir: File) {
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        val cutoffMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(KEEP_DAYS)
        files.filter { it.lastModified() < cutoffMs }.forEach { it.delete() }
        val remain = dir.listFiles()?.filter { it.isFile } ?: return
        if (remain.size <= MAX_FILES) return
        remain.sortedByDescending { it.lastModified() }
            .drop(MAX_FILES)
            .forEach { it.delete() }
    }

    /**
     * Uses the device's default time zone, the same zone as the time= line in the report.
     */
    private fun formatForFileName(timeMs: Long): String {
        val fmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        fmt.timeZone = TimeZone.getDefault()
        return fmt.format(Date(timeMs))
    }
}
