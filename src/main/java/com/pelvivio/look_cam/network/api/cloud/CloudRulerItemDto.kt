/*
 * Moshi model of one ruler entry, with begin and end given both as text and as numeric timestamps.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

/**
 * Timestamps default to 0 and the other fields default to null.
 */
data class CloudRulerItemDto(
    @Json(name = "time_begin")
    val timeBegin: String? = null,
    @Json(name = "time_end")
    val timeEnd: String? = null,
    @Json(name = "timestamp_begin")
    val timestampBeginSeconds: Long = 0L,
    @Json(name = "timestamp_end")
    val timestampEndSeconds: Long = 0L,
    val type: Int? = null,
)
