package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

/**
 * Pairs a command name with the parsed response that came with it.
 */
data class PpcsParsedCommandEnvelope(
    val cmd: String,
    val response: PpcsCommandResponse,
)
