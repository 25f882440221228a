/*
 * Moshi model of a cloud index reply, mapping snake_case JSON keys onto nullable fields that stay
 * null when a key is absent.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json
import com.pelvivio.look_cam.network.internal.LenientString

/**
 * The price field is read through the LenientString qualifier, unlike the other fields.
 */
data class CloudIndexResponse(
    @Json(name = "end_time") val endTime: String? = null,
    @Json(name = "record_type") val recordType: Int? = null,
    @Json(name = "save_day") val saveDay: Int? = null,
    @Json(name = "user_is_open") val userIsOpen: Int? = null,
    @Json(name = "service_istimeout") val serviceIsTimeout: Int? = null,
    @LenientString val price: String? = null,
)
