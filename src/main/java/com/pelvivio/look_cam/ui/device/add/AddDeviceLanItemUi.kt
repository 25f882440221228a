/*
 * UI row data pairing a device ID with whether it's already added.
 */
package com.pelvivio.look_cam.ui.device.add

data class AddDeviceLanItemUi(
    val deviceId: String,
    val isAdded: Boolean
)
