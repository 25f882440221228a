/*
 * Declares the local storage operations for saved devices: reading the list and single details,
 * adding, updating individual settings, and deleting. Add and update methods report success as a
 * Boolean.
 */
package com.pelvivio.look_cam.datasource.device

/**
 * 设备本地数据源接口
 */
interface DeviceLocalDataSource {
    fun readDeviceList(): List<LocalDeviceEntity>
    fun readDevice(deviceId: String): LocalDeviceDetailEntity?
    fun addDevice(deviceId: String, alias: String, password: String): Boolean
    fun updateDevice(deviceId: String, alias: String, password: String): Boolean
    fun updateDeviceConnectionInfo(oldDeviceId: String, newDeviceId: String, alias: String, password: String): Boolean
    /**
     * Default bodies like this one return false without storing anything, so an implementation
     * that does not override them reports failure.
     */
    fun updateDeviceNetworkIdentity(deviceId: String, imei: String, iccid: String) = false
    fun updateDeviceStreamSettings(deviceId: String, hdMode: Boolean, stream: Int): Boolean
    fun updateTimeFlagCapability(deviceId: String, supportsTimeFlag: Boolean, timeStatus: Int): Boolean
    fun updateDeviceType(deviceId: String, deviceType: String) = false
    fun updateExpectedNetworkType(deviceId: String, expectedFourG: Boolean) = false
    fun updateNetworkTypeResolved(deviceId: String, resolved: Boolean) = false
    fun updateDefaultPasswordPromptSuppressed(deviceId: String, suppressed: Boolean) = false
    fun deleteDevice(deviceId: String): Boolean
    /**
     * Returns a count rather than a Boolean, unlike deleteDevice.
     */
    fun deleteAllDevices(): Int
    fun getDeviceThumbnailPath(deviceId: String): String?
}
