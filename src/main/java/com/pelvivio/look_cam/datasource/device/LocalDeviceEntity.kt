package com.pelvivio.look_cam.datasource.device

/**
 * 设备本地实体
 */
data class LocalDeviceEntity(
    val deviceId: String,

    val alias: String,

    val index: Int = 0,

    // 设备型号
    val deviceType: String = "",

    // 是否支持校时功能
    val supportsTimeFlag: Boolean = false,

    // 校时状态
    val timeStatus: Int = 0,

    // 4G 设备的 IMEI
    val imei: String = "",

    // 4G 设备的 ICCID
    val iccid: String = "",

    // 是否预期为 4G 设备
    val expectedFourG: Boolean = false,

    // 网络类型是否已明确解析
    val networkTypeResolved: Boolean = false
)
