/*
 * Holds one local media file's path, name, modification time and size.
 */
package com.pelvivio.look_cam.repository.media

data class LocalMediaFile(
    val path: String,
    val name: String,
    val lastModified: Long,
    val sizeBytes: Long,
)
