/*
 * Describes one cloud file by numeric id, name, title and start time in seconds; the numeric
 * fields default to zero.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudFileItemDto(
    /** 对应 JSON `file_id`。 */
    @Json(name = "file_id") val fileId: Int = 0,
    @Json(name = "file_name") val fileName: String? = null,
    val title: String? = null,
    /** 对应 JSON `timestamp_begin`，秒。 */
    @Json(name = "timestamp_begin") val timestampBeginSeconds: Long = 0
)
