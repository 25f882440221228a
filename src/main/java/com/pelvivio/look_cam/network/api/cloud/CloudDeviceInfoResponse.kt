package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

/**
 * Both flags are Ints and fall back to 0 when the field is absent.
 */
data class CloudDeviceInfoResponse(
    /** 对应 JSON `is_open_service`。 */
    @Json(name = "is_open_service") val isOpenService: Int = 0,
    /** 对应 JSON `is_support_service`。 */
    @Json(name = "is_support_service") val isSupportService: Int = 0
)
