/*
 * Holds the fields of a device login reply as plain values, with no serialization annotations.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

data class PpcsLoginDevResponse(
    val result: Int,
    val connectNum: Int,
    val deviceType: String,
    val audioType: Int,
    val sampleRate: Int,
    val supportsTimeFlag: Boolean,
    val timeStatus: Int,
    val supportsCloudStorage: Boolean,
)
