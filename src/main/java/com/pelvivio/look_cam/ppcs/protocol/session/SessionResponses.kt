/*
 * Lets a raw command response be decoded as a LoginDev response through the shared decoder.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

fun PpcsCommandResponse.decodeLoginDev(): PpcsLoginDevResponse {
    return PpcsLoginDevDecoder.decode(this)
}
