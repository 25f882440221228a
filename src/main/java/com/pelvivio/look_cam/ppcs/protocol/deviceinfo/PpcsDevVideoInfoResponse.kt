/*
 * Holds video settings: brightness and saturation are required, and the other four default to -1.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

data class PpcsDevVideoInfoResponse(
    val brightness: Int,
    val saturation: Int,
    // `-1` = absent (tidak dilaporkan).
    val contrast: Int = -1,
    val stream: Int = -1,
    val hue: Int = -1,
    val rate: Int = -1,
)
