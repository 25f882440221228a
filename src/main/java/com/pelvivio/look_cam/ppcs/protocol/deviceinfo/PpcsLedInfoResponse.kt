package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

/** LED 信息。 */
data class PpcsLedInfoResponse(
    val control: Int,
    val startTime: String,
    val endTime: String,
    val flag: Int,
    val twoTime: String?,
    val twoEnd: String?,
)
