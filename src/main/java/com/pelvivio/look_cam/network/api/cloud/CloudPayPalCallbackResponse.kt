/*
 * Moshi model of a PayPal callback reply; success defaults to false.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudPayPalCallbackResponse(
    val success: Boolean = false,
    @Json(name = "return_code") val returnCode: Int? = null,
)
