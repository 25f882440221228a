package com.pelvivio.look_cam.ui.cloud.storage

/** 云存储设备列表行。 */
data class CloudStorageDeviceOption(
    val deviceId: String,
    val alias: String,
)
