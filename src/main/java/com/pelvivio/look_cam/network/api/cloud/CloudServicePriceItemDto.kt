/*
 * Moshi model of one priced cloud service offer, keyed by month count.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json
import com.pelvivio.look_cam.network.internal.LenientString

/**
 * The price is held as text rather than as a number, and the month count defaults to 0.
 */
data class CloudServicePriceItemDto(
    @Json(name = "service_id") @LenientString
    val serviceId: String? = null,
    @Json(name = "month_count")
    val monthCount: Int = 0,
    @LenientString
    val price: String? = null,
    @Json(name = "end_time")
    val endTime: String? = null,
)
