/*
 * Moshi envelope holding a success flag, a return code and the ruler entries; the entries default
 * to an empty list rather than null.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudRulerResponse(
    val success: Boolean = false,
    @Json(name = "return_code")
    val returnCode: Int? = null,
    @Json(name = "data_list")
    val dataList: List<CloudRulerItemDto> = emptyList(),
)
