/*
 * Moshi maps the snake_case JSON keys onto these Kotlin properties.
 */
package com.pelvivio.look_cam.network.api.device

import com.squareup.moshi.Json

/**
 * Every field is nullable and defaults to null when no value is supplied.
 */
data class ImeiLookupDeviceDto(
    @Json(name = "dev_id") val deviceId: String? = null,
    @Json(name = "icc_id") val iccid: String? = null,
    val imei: String? = null,
    @Json(name = "create_time") val createTime: Long? = null,
    @Json(name = "use_time") val useTime: Long? = null
)
