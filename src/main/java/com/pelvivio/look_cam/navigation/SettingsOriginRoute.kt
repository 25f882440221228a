package com.pelvivio.look_cam.navigation

/**
 * The screen a device-settings request came from.
 */
sealed interface SettingsOriginRoute {
    data class LiveView(val deviceId: String) : SettingsOriginRoute
}
