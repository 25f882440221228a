/*
 * Implements TfFileDownloadNativeBridge by forwarding each call directly to the LuPPCSParseTool
 * decoder or to PPCS_Read, keeping no state. The same parser id links registerCallback,
 * decodeDownloadData and unregisterCallback.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.p2p.pppp_api.PPCS_APIs
import mykj.ppcstool.com.LuPPCSParseTool

object DefaultTfFileDownloadNativeBridge : TfFileDownloadNativeBridge {
    override fun isDecoderAvailable(): Boolean {
        // Availability is probed by calling getVersion. Any throwable, such as a native library
        // failing to load, reports false.
        return runCatching { LuPPCSParseTool.getVersion() }.isSuccess
    }

    override fun registerCallback(
        parserId: String,
        callback: LuPPCSParseTool.LuPPCSParseToolCallback,
    ) {
        LuPPCSParseTool.registCallback(parserId, callback)
    }

    override fun unregisterCallback(parserId: String) {
        LuPPCSParseTool.unregistCallback(parserId)
    }

    override fun decodeDownloadData(
        parserId: String,
        data: ByteArray,
    ) {
        // The whole array length is passed as the byte count.
        LuPPCSParseTool.decodeDownloadData(parserId, data, data.size)
    }

    override fun read(
        sessionId: Int,
        channel: Byte,
        buffer: ByteArray,
        readSize: IntArray,
        timeoutMs: Int,
    ): Int {
        return PPCS_APIs.PPCS_Read(sessionId, channel, buffer, readSize, timeoutMs)
    }
}
