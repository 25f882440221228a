/*
 * Decides whether a query key and its real device id force a fixed status; null means no
 * restriction applies.
 */
package com.pelvivio.look_cam.repository.device

/**
 * 设备查询 key 到真实设备语义的限制策略。
 */
interface DeviceStatusRestrictionPolicy {

    fun resolve(
        deviceId: String,
        realDeviceId: String
    ): DeviceStatus?

    data object None : DeviceStatusRestrictionPolicy {
        override fun resolve(
            deviceId: String,
            realDeviceId: String
        ): DeviceStatus? = null
    }
}
