/*
 * String keys for a LAN add result and its fields.
 */
package com.pelvivio.look_cam.ui.device.add

object AddDeviceLanResult {
    const val KEY = "addDeviceLanResult"
    const val DEVICE_ID = "deviceId"
    const val SEARCH_MODE = "searchMode"
}
