/*
 * Holds one device's stored settings as an immutable value; only the first five fields are
 * required, the rest have defaults.
 */
package com.pelvivio.look_cam.repository.device

data class DeviceDetail(
    val deviceId: String,
    val alias: String,
    val password: String,
    val hdMode: Boolean,
    val stream: Int,
    val deviceType: String = "",
    val isFourGDevice: Boolean = false,
    val imei: String = "",
    val iccid: String = "",
    val suppressDefaultPasswordPrompt: Boolean = false,
)
