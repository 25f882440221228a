/*
 * Pairs a record entry with the string id of its owner.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

internal data class CloudRecordWrite(
    val ownerId: String,
    val entry: CloudRecordEntry,
)
