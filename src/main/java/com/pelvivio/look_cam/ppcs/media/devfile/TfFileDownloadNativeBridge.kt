/*
 * Wraps the native download side: callback registration per parser id, a decoder-availability
 * check, passing downloaded bytes to a parser, and timed channel reads on a session.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import mykj.ppcstool.com.LuPPCSParseTool

interface TfFileDownloadNativeBridge {
    fun registerCallback(parserId: String, callback: LuPPCSParseTool.LuPPCSParseToolCallback)
    fun unregisterCallback(parserId: String)
    fun isDecoderAvailable(): Boolean
    fun decodeDownloadData(parserId: String, data: ByteArray)
    fun read(sessionId: Int, channel: Byte, buffer: ByteArray, readSize: IntArray, timeoutMs: Int): Int
}
