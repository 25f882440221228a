/*
 * Wraps a playback-file command event whose response PpcsPlaybackFileEventDecoder has decoded,
 * along with a log summary of the raw response.
 */
package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsPlaybackFileEventDecoder
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsPlaybackFileEventResponse

data class PpcsPlaybackFileCmdEvent(
    override val virtualDeviceId: String,
    override val receivedAt: Long,
    val response: PpcsPlaybackFileEventResponse,
    val rawSummary: String
) : PpcsTypedCmdEvent {
    /**
     * Reuses the decoder's command name so this event and the dispatch in decodeTypedCmdEvent
     * match on the same string.
     */
    override val commandName: String = PpcsPlaybackFileEventDecoder.commandName
}
