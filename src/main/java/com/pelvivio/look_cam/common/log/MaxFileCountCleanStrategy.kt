/*
 * Marks a log file for cleaning when its directory holds more than maxFileCount files and the file
 * is not among that many newest by modification time.
 */
package com.pelvivio.look_cam.common.log

import com.elvishew.xlog.printer.file.clean.CleanStrategy

import java.io.File

internal class MaxFileCountCleanStrategy(
    private val maxFileCount: Int
) : CleanStrategy {

    override fun shouldClean(file: File): Boolean {
        if (maxFileCount <= 0) {
            return false
        }

        val parentDir = file.parentFile ?: return false
        val files = parentDir.listFiles()
            ?.filter { it.isFile }
            .orEmpty()

        if (files.size <= maxFileCount) {
            return false
        }

        // With a limit of 20 and 23 files, the three oldest are cleaned.
        val newestFiles = files
            .sortedByDescending { it.lastModified() }
            .take(maxFileCount)
            .toHashSet()

        return file !in newestFiles
    }
}
