/*
 * Sorts device rows for the home list by status rank, then most recent preview first, then
 * sortIndex, then deviceId. Rows that tie on every other key still get a fixed order.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * 设备列表默认排序：
 * 1. 正常在线
 * 2. 密码错误
 * 3. 连接密钥忙碌、网络拒绝访问、无效设备ID
 * 4. 连接中
 * 5. 离线
 */
fun sortDeviceRowsForHome(rows: List<DeviceRowUi>): List<DeviceRowUi> {
    return rows.sortedWith(
        compareBy<DeviceRowUi> { it.resolvedStatus.homeSortRank() }
            .thenByDescending { it.lastPreviewAtMs }
            .thenBy { it.sortIndex }
            .thenBy { it.deviceId },
    )
}

/**
 * Delegates to the home sort, so both functions return the same order.
 */
fun sortDeviceRowsOnlineFirst(rows: List<DeviceRowUi>): List<DeviceRowUi> {
    return sortDeviceRowsForHome(rows)
}

/**
 * The when is exhaustive, so adding a DeviceStatus value will not compile until it gets a rank.
 */
private fun DeviceStatus.homeSortRank(): Int {
    return when (this) {
        DeviceStatus.Online -> 0
        DeviceStatus.PasswordError -> 1
        DeviceStatus.ConnectOver,
        DeviceStatus.Denied,
        DeviceStatus.InvalidId,
        -> 2

        DeviceStatus.Connecting -> 3
        DeviceStatus.Offline -> 4
    }
}
