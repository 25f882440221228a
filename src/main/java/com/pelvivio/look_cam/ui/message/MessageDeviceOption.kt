/*
 * Pairs a device id with the alias kept for it.
 */
package com.pelvivio.look_cam.ui.message

data class MessageDeviceOption(
    val deviceId: String,
    val alias: String,
)
