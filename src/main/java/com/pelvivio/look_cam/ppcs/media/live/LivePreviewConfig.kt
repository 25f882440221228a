/*
 * Holds the device id, password and default level and stream for a preview.
 */
package com.pelvivio.look_cam.ppcs.media.live

data class LivePreviewConfig(
    val virtualDeviceId: String,
    val password: String,
    val level: Int = 2,
    val stream: Int = 2,
)
