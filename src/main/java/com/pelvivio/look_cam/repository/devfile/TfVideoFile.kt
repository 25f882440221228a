/*
 * Holds the name, patch, byte size and time in seconds of one TF video file.
 */
package com.pelvivio.look_cam.repository.devfile

data class TfVideoFile(
    val name: String,
    val patch: String,
    val sizeBytes: Long,
    val timeSeconds: Long
)
