/*
 * One span on the day ruler, given both as strings and as second timestamps.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudRulerSegment(
    val timeBegin: String,
    val timeEnd: String,
    val timestampBeginSeconds: Long,
    val timestampEndSeconds: Long,
)
