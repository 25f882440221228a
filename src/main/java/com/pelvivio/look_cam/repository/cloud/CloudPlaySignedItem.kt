/*
 * Holds one cloud file's signed URL, size, and time span in seconds.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudPlaySignedItem(
    val fileId: Int,
    val fileUrl: String,
    val fileSize: Long,
    val timestampBeginSeconds: Long,
    val timestampEndSeconds: Long,
)
