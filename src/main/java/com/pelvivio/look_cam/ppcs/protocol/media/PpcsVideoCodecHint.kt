/*
 * Integer codes for video codecs and profiles, plus PARAM_INDEX, which shares the value 3 with
 * H265.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

object PpcsVideoCodecHint {
    const val PARAM_INDEX: Int = 3
    const val H264_BASELINE: Int = 0
    const val H264_MAIN: Int = 1
    const val H264_HIGH: Int = 2
    const val H265: Int = 3
}
