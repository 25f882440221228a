/*
 * Rolls a log file over once its length passes maxSizeBytes, keeping one backup named with a .bak
 * suffix.
 */
package com.pelvivio.look_cam.common.log

import com.elvishew.xlog.printer.file.backup.AbstractBackupStrategy

import java.io.File

internal class LegacySingleBackupFileSizeStrategy(
    private val maxSizeBytes: Long
) : AbstractBackupStrategy() {

    override fun shouldBackup(file: File): Boolean {
        return file.length() > maxSizeBytes
    }

    override fun getBackupFileName(fileName: String, backupIndex: Int): String {
        // The index is ignored because only one backup slot exists.
        return "$fileName.bak"
    }

    override fun getMaxBackupIndex(): Int {
        return 1
    }
}
