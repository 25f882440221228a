/*
 * Declares how Wi-Fi setup talks to a device: suspend calls list networks and change the SSID
 * password over a chosen link, then can wait for reconnect, while plain calls store passwords per
 * SSID.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

/**
 * Each suspend call defaults to the Default link; awaitDeviceReconnect succeeds at once unless an
 * implementation overrides it.
 */
interface WifiConfigRepository {
    /** 读取 Wi-Fi 配置：网络列表 + 已连接 SSID。 */
    suspend fun loadWifiConfig(
        deviceId: String,
        password: String,
        connectionMode: WifiConfigConnectionMode = WifiConfigConnectionMode.Default,
    ): AppResult<WifiConfigState>

    /** 修改 SSID 密码。 */
    suspend fun configureWifi(
        deviceId: String,
        password: String,
        ssid: String,
        wifiPassword: String,
        connectionMode: WifiConfigConnectionMode = WifiConfigConnectionMode.Default,
    ): AppResult<Unit>

    /** 等待设备切到新 SSID 后重新在线；默认实现直接返回成功。 */
    suspend fun awaitDeviceReconnect(
        deviceId: String,
        password: String,
        connectionMode: WifiConfigConnectionMode = WifiConfigConnectionMode.Default,
    ): AppResult<Unit> = AppResult.Success(Unit)

    /** 取回某 SSID 的已保存密码。 */
    fun getSavedWifiPassword(ssid: String): String?

    /** 保存某 SSID 的密码。 */
    fun saveWifiPassword(ssid: String, wifiPassword: String)
}
