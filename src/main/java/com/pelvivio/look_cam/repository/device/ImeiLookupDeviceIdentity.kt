/*
 * Identity from an IMEI lookup; imei and iccid default to empty.
 */
package com.pelvivio.look_cam.repository.device

data class ImeiLookupDeviceIdentity(
    val deviceId: String,
    val imei: String = "",
    val iccid: String = ""
)
