/*
 * Holds a device's exposure, shutter and gain readings; every field is nullable, so a reply that
 * omits any of them can still be represented.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

data class PpcsDevExposureInfoResponse(
    val exposure: Int?,
    val shutter: Int?,
    val analogGain: Int?,
    val digitalGain: Int?,
    val gainFlag: Int?,
    val exGain: Int?,
    val maxAnalog: Int?,
    val minAnalog: Int?,
    val maxNumber: Int?,
    val minNumber: Int?,
    val exCompens: Int?,
)
