/*
 * Immutable alarm message as read back from local storage, with file URLs already split into a
 * list.
 */
package com.pelvivio.look_cam.datasource.message

data class AlarmMessageEntity(
    val id: Long,
    val datetime: String,
    val deviceId: String,
    val type: Int,
    val lat: Double,
    val lng: Double,
    val fileUrls: List<String>,
)
