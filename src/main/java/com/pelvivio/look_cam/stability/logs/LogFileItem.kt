/*
 * One listed log file, with its modification time and size.
 */
package com.pelvivio.look_cam.stability.logs

data class LogFileItem(
    val fileName: String,
    val lastModifiedAtMs: Long,
    val sizeBytes: Long,
)
