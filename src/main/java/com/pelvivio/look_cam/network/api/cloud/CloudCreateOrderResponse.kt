/*
 * Wraps order creation: a success flag, optional result text, and the nested payment data if
 * present.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.pelvivio.look_cam.network.internal.LenientString

data class CloudCreateOrderResponse(
    val success: Boolean = false,
    @LenientString val result: String? = null,
    val data: CloudCreateOrderDataDto? = null
)
