package com.pelvivio.look_cam.ui.device.live

/**
 * @Desc 直播 - 云服务提示类型
 */
enum class LiveCloudTipType {
    NotOpened,
    WillExpired,
    DidExpired
}
