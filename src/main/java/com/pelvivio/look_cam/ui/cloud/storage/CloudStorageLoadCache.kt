package com.pelvivio.look_cam.ui.cloud.storage

/**
 * 记录某台设备云存储数据的加载时间。
 */
internal data class CloudStorageLoadCache(
    val deviceId: String,
    val loadedAtMs: Long,
)
