/*
 * Moshi model of the message price for one service.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json
import com.pelvivio.look_cam.network.internal.LenientString

/**
 * The price is held as text and the open flag as a nullable Int.
 */
data class CloudServiceMessagePriceDto(
    @Json(name = "service_id") @LenientString
    val serviceId: String? = null,
    @Json(name = "message_price") @LenientString
    val messagePrice: String? = null,
    @Json(name = "is_open_message")
    val isOpenMessage: Int? = null,
)
