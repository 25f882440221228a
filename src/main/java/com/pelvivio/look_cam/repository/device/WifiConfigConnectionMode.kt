package com.pelvivio.look_cam.repository.device

/** Wi-Fi 配置链路：默认链路或设备 AP。 */
enum class WifiConfigConnectionMode {
    /**
     * Used whenever a caller passes no connection mode.
     */
    Default,
    DeviceAp,
}
