/*
 * Pairs a signed URL with its file size as a plain value.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudSignedUrl(
    val url: String,
    val fileSize: Long
)
