/*
 * Models the cloud price list reply: status fields, cloud prices grouped by record type, and
 * message service prices.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json
import com.pelvivio.look_cam.network.internal.LenientString

/**
 * Absent lists decode to empty, so callers need no null checks.
 */
data class CloudServicePriceListResponse(
    val success: Boolean? = null,
    @LenientString val result: String? = null,
    @Json(name = "return_code") val returnCode: Int? = null,
    @Json(name = "cloud_service_data") val cloudServiceData: List<CloudServicePriceRecordTypeDto> = emptyList(),
    @Json(name = "message_service_data") val messageServiceData: List<CloudServiceMessagePriceDto> = emptyList(),
)
