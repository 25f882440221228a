/*
 * Integer codes that tell key frames (1) from P frames (0).
 */
package com.pelvivio.look_cam.ppcs.protocol.media

object PpcsVideoFrameType {
    const val P_FRAME: Int = 0
    const val KEY_FRAME: Int = 1
}
