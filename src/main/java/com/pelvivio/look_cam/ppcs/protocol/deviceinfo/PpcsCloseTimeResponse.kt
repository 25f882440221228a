/*
 * Close-time result in which values is never null, while state and result may be.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

data class PpcsCloseTimeResponse(
    val values: Int,
    val state: Int?,
    val result: Int?,
)
