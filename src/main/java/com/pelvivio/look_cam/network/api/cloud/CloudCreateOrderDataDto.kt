/*
 * Payment parameters returned when an order is created. Fields without @Json use their property
 * names as JSON keys, and every field is nullable, defaulting to null.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudCreateOrderDataDto(
    @Json(name = "order_serial_number") val orderSerialNumber: String? = null,
    val partnerid: String? = null,
    val prepayid: String? = null,
    /** 对应 JSON `package`。 */
    @Json(name = "package") val packageValue: String? = null,
    val noncestr: String? = null,
    val timestamp: String? = null,
    val sign: String? = null,
    val aliPaySignPayStr: String? = null
)
