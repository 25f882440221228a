/*
 * Immutable value holding a live device's integer ledStatus and lightStatus.
 */
package com.pelvivio.look_cam.ppcs.media.live

data class LiveDeviceInfo(
    val ledStatus: Int,
    val lightStatus: Int
)
