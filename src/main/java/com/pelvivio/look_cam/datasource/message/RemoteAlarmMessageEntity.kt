/*
 * Holds one alarm message parsed from the remote response, including its attached file URLs.
 */
package com.pelvivio.look_cam.datasource.message

data class RemoteAlarmMessageEntity(
    val id: Long,
    val datetime: String,
    val deviceId: String,
    val type: Int,
    val lat: Double,
    val lng: Double,
    val fileUrls: List<String>
)
