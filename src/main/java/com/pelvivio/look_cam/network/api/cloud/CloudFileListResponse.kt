/*
 * Moshi model pairing a list of cloud file items with a total count; missing keys give an empty
 * list and zero.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudFileListResponse(
    @Json(name = "data_list") val dataList: List<CloudFileItemDto> = emptyList(),
    @Json(name = "file_total_count") val totalCount: Int = 0,
)
