/*
 * Stores a cloud region key and its source per device, plus one time-zone ID not tied to any
 * device.
 */
package com.pelvivio.look_cam.datasource.cloud

/**
 * 按设备保存的云存储区域偏好。
 */
interface CloudRegionPrefs {
    fun getSavedRegionKey(deviceId: String): String?
    fun setSavedRegionKey(deviceId: String, regionKey: String?)

    fun getSavedRegionSource(deviceId: String): CloudObsRegionSource?
    fun setSavedRegionSource(deviceId: String, source: CloudObsRegionSource?)

    fun getLastTimeZoneId(): String?
    fun setLastTimeZoneId(zoneId: String?)
}
