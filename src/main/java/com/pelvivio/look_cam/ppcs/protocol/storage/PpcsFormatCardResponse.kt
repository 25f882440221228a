/*
 * Holds the state code from a FormatCard reply.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

data class PpcsFormatCardResponse(
    val state: Int,
)
