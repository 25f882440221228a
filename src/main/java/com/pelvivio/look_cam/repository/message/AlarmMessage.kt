/*
 * Immutable record of one alarm message: device, type, location and attached file URLs.
 */
package com.pelvivio.look_cam.repository.message

data class AlarmMessage(
    val id: Long,
    val datetime: String,
    val deviceId: String,
    val type: Int,
    val lat: Double,
    val lng: Double,
    val fileUrls: List<String>
)
