/*
 * Normalized light state built by PpcsPtzLightDecoder, where autoCloseSeconds is at least 0.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

data class PpcsPtzLightResponse(
    val value: Int,
    val autoCloseSeconds: Int,
)
