package com.pelvivio.look_cam.common.network

/**
 * Exactly one of these states describes the current connection.
 */
enum class WifiNetworkType {
    /** 已连接到设备热点 */
    DeviceAp,

    /** 已连接到路由器 Wi‑Fi（非设备热点） */
    RouterWifi,

    /** 未连接 Wi‑Fi */
    NotWifi,
}
