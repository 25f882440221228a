/*
 * Holds device details covering Wi-Fi, 4G, firmware, IP address, lock and light. All Int fields,
 * iccid and imei are nullable, while the other strings are required.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

data class PpcsGetDevInfoResponse(
    val deviceId: String,
    val wifiSsid: String,
    val wifiPassword: String,
    val wifiSignal: Int?,
    val firmwareVersion: String,
    val fourGState: Int?,
    val fourGHotspotState: Int?,
    val fourGSsid: String,
    val fourGPassword: String,
    val fourGSignal: Int?,
    val ipAddress: String,
    val lockState: Int?,
    val iccid: String?,            // 非空时代表 4G 设备
    val imei: String?,
    val ledStatus: Int?,
    val lightStatus: Int?,
) {
    /**
     * A null, empty or whitespace-only iccid such as " " yields false.
     */
    val isFourGDevice: Boolean
        get() = !iccid.isNullOrBlank()
}
