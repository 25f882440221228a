/*
 * Holds a device's ID, alias and a flag that defaults to false.
 */
package com.pelvivio.look_cam.ui.photos

data class PhotoDeviceOption(
    val deviceId: String,
    val alias: String,
    val fromLocalMediaOnly: Boolean = false
)
