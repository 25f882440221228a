package com.pelvivio.look_cam.ppcs

/**
 * 设备在线检测结果
 */
data class PpcsOnlineResult(
    val state: PpcsOnlineState,
    val errorCode: Int? = null,
)
