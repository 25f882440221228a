/*
 * Holds the price items for one save day within a record type grouping.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudServicePriceSaveDayDto(
    @Json(name = "save_day") val saveDay: Int = 0,
    val data: List<CloudServicePriceItemDto> = emptyList(),
)
