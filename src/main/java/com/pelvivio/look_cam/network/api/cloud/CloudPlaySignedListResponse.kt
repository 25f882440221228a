/*
 * Moshi model wrapping signed playback items with a success flag and return code; the list
 * defaults to empty.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudPlaySignedListResponse(
    val success: Boolean = false,
    @Json(name = "return_code") val returnCode: Int? = null,
    @Json(name = "data_list") val dataList: List<CloudPlaySignedItemDto> = emptyList(),
)
