/*
 * Streams raw PCM bytes into a file after a reserved 44-byte gap, then on close seeks back and
 * writes a RIFF/WAVE header whose size fields come from the byte count summed by write. The header
 * exists only after close.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/**
 * 将 PCM 数据写入文件并补 WAV 头。
 *
 * 说明：写入时先跳过文件头，关闭文件时再回填 WAV 文件头与 data length。
 */
internal class PcmWavWriter(
    file: File,
    private val sampleRate: Int,
    private val channels: Short = 1,
    private val bitsPerSample: Short = 16,
) : Closeable {
    private val raf = RandomAccessFile(file, "rw")
    private var dataSize = 0L

    init {
        // Truncating first keeps stale bytes from an older, longer file out of the result.
        raf.setLength(0L)
        // 先预留 44 字节 header，结束时再回填。
        raf.seek(44L)
    }

    /** 追加 PCM 数据，并累加 data 区长度。 */
    fun write(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        raf.write(pcm)
        dataSize += pcm.size
    }

    override fun close() {
        raf.seek(0L)
        writeAscii("RIFF")
        // The RIFF size counts the 36 header bytes after this field plus the data, so 1000 data
        // bytes give 1036.
        writeIntLe((36L + dataSize).toInt())
        writeAscii("WAVE")
        writeAscii("fmt ")
        writeIntLe(16)
        writeShortLe(1)
        writeShortLe(channels.toInt())
        writeIntLe(sampleRate)
        // Byte rate, e.g. 16000 Hz mono 16-bit gives 32000.
        writeIntLe(sampleRate * channels * bitsPerSample / 8)
        writeShortLe((channels * bitsPerSample / 8))
        writeShortLe(bitsPerSample.toInt())
        writeAscii("data")
        writeIntLe(dataSize.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        raf.close()
    }

    private fun writeAscii(value: String) {
        raf.write(value.toByteArray(Charsets.US_ASCII))
    }

    /**
     * Little-endian: lowest byte first.
     */
    private fun writeIntLe(value: Int) {
        raf.write(value and 0xFF)
        raf.write((value shr 8) and 0xFF)
        raf.write((value shr 16) and 0xFF)
        raf.write((value shr 24) and 0xFF)
    }

    private fun writeShortLe(value: Int) {
        raf.write(value and 0xFF)
        raf.write((value shr 8) and 0xFF)
    }
}
