package com.pelvivio.look_cam.ppcs.media.live

/**
 * 设备视频参数。
 *
 * @property brightness 亮度
 * @property saturation 饱和度
 */
data class LiveDeviceVideoInfo(
    val brightness: Int,
    val saturation: Int
)
