/*
 * Holds one video list entry whose fields, unlike the payload's, are never null.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

data class PpcsTfVideoListItemResponse(
    val name: String,
    val patch: String,
    val sizeBytes: Long,
    val timeSeconds: Long,
)
