/*
 * Holds a device's storage settings reply: state, total and free space in megabytes (nullable),
 * recording-mode flags, audio, video resolution and cycle seconds.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

data class PpcsDevTfParamResponse(
    val state: Int,
    val totalSpaceMb: Int?,
    val freeSpaceMb: Int?,
    val openResEnabled: Boolean,
    val alarmResEnabled: Boolean,
    val loopResEnabled: Boolean,
    val audioEnabled: Boolean,
    val videoRes: Int,
    val videoCycleSeconds: Int,
)
