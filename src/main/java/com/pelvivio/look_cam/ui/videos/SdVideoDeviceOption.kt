/*
 * Pairs a device id with its alias and a status that defaults to Online.
 */
package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.repository.device.DeviceStatus

data class SdVideoDeviceOption(
    val deviceId: String,
    val alias: String,
    val status: DeviceStatus = DeviceStatus.Online,
)
