/*
 * Receives parsed download packets and appends the file bytes to a caller-owned output stream,
 * reporting back only through the shared Ref holders and the progress callback. The caller reads
 * downloadDone, downloadedBytes, lastDataTime and writeFailed to track the transfer, and clearing
 * downloadRunning stops the callback from taking more data. Video, audio and command callbacks are
 * ignored.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import mykj.ppcstool.com.LuPPCSParseTool

internal class DownloadTfFileCallback(
    private val downloadRunning: AtomicBoolean,
    private val parserId: String,
    private val userId: Int,
    private val downloadDone: Ref.BooleanRef,
    private val downloadedBytes: Ref.LongRef,
    private val lastDataTime: Ref.LongRef,
    private val onProgress: (Long) -> Unit,
    private val totalBytes: Long,
    private val output: OutputStream,
    private val source: PpcsTfFileDownloadRemoteDataSource,
    private val deviceId: String,
    private val writeFailed: Ref.BooleanRef,
) : LuPPCSParseTool.LuPPCSParseToolCallback {
    override fun handleDownloadData(devid: String, data: ByteArray, length: Int, pakNum: Int, userid: Int) {
        // Packets that arrive after the download has stopped, or that are meant for another
        // device, parser or user, are dropped without changing any state.
        if (!downloadRunning.get() || devid != parserId || userid != userId) return
        // A packet number of -1000 marks the end of the file transfer
        if (length <= 0) {
            if (pakNum == -1000) {
                downloadDone.element = true
            }
            return
        }
        runCatching {
            output.write(data, 0, length)
            output.flush()
        }.onFailure { throwable ->
            source.logger.w("PpcsTfFileDownloadDS", "download.write.failed device=$deviceId parser=$parserId", throwable)
            writeFailed.element = true
            // Clearing the running flag makes the first check reject every later packet, so
            // nothing more is written after a failed write.
            downloadRunning.set(false)
            return
        }
        downloadedBytes.element += length.toLong()
        lastDataTime.element = System.currentTimeMillis()
        onProgress(downloadedBytes.element)
        // For example, with totalBytes 5000, the transfer is done once 5000 bytes have arrived,
        // because 5000 is in 1..5000. With totalBytes 0 the range is empty, so only a -1000 packet
        // can end the transfer.
        if (pakNum == -1000 || (totalBytes in 1..downloadedBytes.element)) {
            downloadDone.element = true
        }
    }

    override fun handleVideoData(
        devid: String,
        userid: Int,
        data: ByteArray,
        length: Int,
        width: Int,
        height: Int,
        frameNum: Long,
        frameType: Int,
        timestamp: Long,
        videoDuration: Long,
        paramArr: IntArray?,
    ) = Unit

    override fun handleAudioData(devid: String, data: ByteArray, length: Int, frameType: Int, timestamp: Long) = Unit

    override fun handleCmdData(devid: String, json: ByteArray) = Unit
}
