/*
 * Describes one cloud file by numeric id, title and start timestamp.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudFileItem(
    val fileId: Int,
    val title: String,
    val timestampBeginMs: Long,
)
