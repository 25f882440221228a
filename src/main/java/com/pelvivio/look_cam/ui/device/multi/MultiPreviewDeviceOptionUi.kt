package com.pelvivio.look_cam.ui.device.multi

/** 多路预览设备选项：deviceId + 别名。 */
data class MultiPreviewDeviceOptionUi(
    val deviceId: String,
    val alias: String,
)
