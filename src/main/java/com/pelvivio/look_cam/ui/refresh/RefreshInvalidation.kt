package com.pelvivio.look_cam.ui.refresh

/**
 * 单设备的最新失效状态。
 */
data class RefreshInvalidation(
    val deviceId: String?,
    val reason: PageRefreshReason,
    val occurredAtMs: Long,
)
