/*
 * Moshi model of one signed cloud playback file: id, URL, size, and begin and end timestamps in
 * seconds.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudPlaySignedItemDto(
    @Json(name = "file_id") val fileId: Int = 0,
    @Json(name = "file_url") val fileUrl: String? = null,
    @Json(name = "file_size") val fileSize: Long = 0,
    @Json(name = "timestamp_begin") val timestampBeginSeconds: Long = 0,
    @Json(name = "timestamp_end") val timestampEndSeconds: Long = 0,
)
