package com.pelvivio.look_cam.network.api.device

/**
 * IMEI 查询响应
 */
data class ImeiLookupResponse(
    val code: Int = -1,
    val status: Int = -1,
    val msg: String? = null,
    val data: ImeiLookupDeviceDto? = null
)
