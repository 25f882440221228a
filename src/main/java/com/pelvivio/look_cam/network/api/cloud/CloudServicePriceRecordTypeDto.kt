/*
 * Groups cloud price entries by record type, each holding per-save-day price lists.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudServicePriceRecordTypeDto(
    @Json(name = "record_type") val recordType: Int = 0,
    val data: List<CloudServicePriceSaveDayDto> = emptyList(),
)
