/*
 * Holds either every device or one device id, which is not checked here.
 */
package com.pelvivio.look_cam.ui.device.filter

/**
 * 共享设备筛选状态
 */
sealed interface SharedDeviceSelection {
    data object All : SharedDeviceSelection
    data class Device(val deviceId: String) : SharedDeviceSelection
}
