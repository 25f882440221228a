/*
 * Pairs two flags: whether the device's service is open and whether it is supported.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudDeviceInfo(
    val isOpenService: Boolean,
    val isSupportService: Boolean,
)
