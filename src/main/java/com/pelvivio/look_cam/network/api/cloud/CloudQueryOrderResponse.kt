/*
 * Moshi model of an order query reply: success flag, return code and payment status.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudQueryOrderResponse(
    val success: Boolean = false,
    @Json(name = "return_code") val returnCode: Int? = null,
    @Json(name = "pay_status") val payStatus: Int? = null,
)
