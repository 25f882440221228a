/*
 * Immutable alarm settings: a flag, a start/end schedule with an optional second window, audio,
 * push and OSD switches, interval and sensitivity.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

data class PpcsAlarmInfoResponse(
    val flag: Int,
    val timeEnabled: Boolean,
    val startTime: String,
    val endTime: String,
    val twoTime: String?,
    val twoEnd: String?,
    val audioEnabled: Boolean,
    val pushEnabled: Boolean,
    val osdEnabled: Boolean,
    val intervalSeconds: Int,
    val sensitivity: Int,
)
