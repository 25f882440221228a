/*
 * Holds a time zone id with an optional offset in minutes.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudTimeZoneInfo(
    val id: String,
    val offsetMinutes: Int?
)
