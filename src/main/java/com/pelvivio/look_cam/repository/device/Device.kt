/*
 * Holds one device's identity, status and display data; unset fields default to null, false or
 * zero, and sortIndex defaults to Int.MAX_VALUE.
 */
package com.pelvivio.look_cam.repository.device

data class Device(
    val deviceId: String,
    val alias: String,
    val status: DeviceStatus,
    val thumbnailPath: String? = null,
    val isFourGDevice: Boolean = false,
    val supportsTimeFlag: Boolean = false,
    val timeStatus: Int = 0,
    val statusUpdatedAtMs: Long = 0L,
    val sortIndex: Int = Int.MAX_VALUE,
)
