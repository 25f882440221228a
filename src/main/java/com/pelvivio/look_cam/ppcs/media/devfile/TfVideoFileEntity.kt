/*
 * Holds one TF-card video file's name, patch, size in bytes and time in seconds.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

data class TfVideoFileEntity(
    val name: String,
    val patch: String,
    val sizeBytes: Long,
    val timeSeconds: Long
)
