/*
 * Holds one cloud video plan's fields as plain values, with its begin and end times kept as
 * strings.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudVideoPlanSnapshot(
    val type: Int,
    val recordType: Int,
    val beginTime: String,
    val endTime: String,
    val saveDay: Int,
    val orderId: String
)
