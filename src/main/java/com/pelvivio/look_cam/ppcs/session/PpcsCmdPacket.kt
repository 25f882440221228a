/*
 * Holds one command message received for a virtual device: its command name, parsed response, raw
 * JSON text, receive time and optional raw bytes. equals and hashCode are written by hand and use
 * the same six fields, so equal packets always hash alike.
 */
package com.pelvivio.look_cam.ppcs.session

data class PpcsCmdPacket(
    val virtualDeviceId: String,
    val cmd: String,
    val response: PpcsCommandResponse,
    val rawJson: String,
    val receivedAt: Long,
    val rawPayload: ByteArray? = null,
) {
    // The payload is compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PpcsCmdPacket

        if (receivedAt != other.receivedAt) return false
        if (virtualDeviceId != other.virtualDeviceId) return false
        if (cmd != other.cmd) return false
        if (response != other.response) return false
        if (rawJson != other.rawJson) return false
        // contentEquals on nullable arrays counts two null payloads as equal and a null payload
        // against a non-null one as unequal.
        if (!rawPayload.contentEquals(other.rawPayload)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = receivedAt.hashCode()
        result = 31 * result + virtualDeviceId.hashCode()
        result = 31 * result + cmd.hashCode()
        result = 31 * result + response.hashCode()
        result = 31 * result + rawJson.hashCode()
        // A null payload adds 0, in line with equals treating two null payloads as equal.
        result = 31 * result + (rawPayload?.contentHashCode() ?: 0)
        return result
    }
}
