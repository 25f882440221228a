/*
 * Callback hook telling a listener that the device list has changed.
 */
package com.pelvivio.look_cam.push

interface DeviceListChangeListener {
    // 通知上层设备列表有变化
    fun onDeviceListChanged()
}
