/*
 * Constants for talk audio: the CLOSE and DATA codes, plus a 16-bit single-channel sample format.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

object PpcsTalkAudioPacket {
    const val CLOSE: Int = 0
    const val DATA: Int = 1
    const val SAMPLE_BITS: Int = 16
    const val CHANNEL_COUNT: Int = 1
}
