/*
 * Moshi model of one cloud service record tied to a device id.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json
import com.pelvivio.look_cam.network.internal.LenientString

/**
 * Numeric fields default to 0 and text fields default to null, so a default 0 cannot be told apart
 * from a 0 that was actually sent.
 */
data class CloudServiceItemDto(
    val type: Int = 0,
    @Json(name = "device_id")
    val deviceId: String? = null,
    @Json(name = "record_type")
    val recordType: Int = 0,
    @Json(name = "end_time")
    val endTime: String? = null,
    @Json(name = "month_count")
    val monthCount: Int = 0,
    @Json(name = "save_day") @LenientString
    val saveDay: String? = null,
    @Json(name = "begin_time")
    val beginTime: String? = null,
    @Json(name = "order_id")
    val orderId: String? = null,
)
