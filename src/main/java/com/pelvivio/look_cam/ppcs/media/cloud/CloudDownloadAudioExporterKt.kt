/*
 * Picks a decoder media type for video in two ways: from a playback parameter array, or by
 * sniffing raw Annex-B NAL headers. It also turns the type into a readable name. Both resolvers
 * return null when they cannot decide, which leaves any fallback to the caller.
 */
@file:JvmName("CloudDownloadAudioExporterKt")

package com.pelvivio.look_cam.ppcs.media.cloud

import com.pelvivio.look_cam.ppcs.protocol.media.PpcsVideoCodecHint
import mykj.ppcstool.com.LuMediaDecoder

/** 读缓冲大小与连接/读取超时 */
private const val BUFFER_SIZE = 32 * 1024
private const val CONNECT_TIMEOUT_MS = 15_000
private const val READ_TIMEOUT_MS = 15_000

/** WAV 文件头长度（字节） */
private const val WAV_HEADER_SIZE = 44

private const val TAG = "CloudAudioExporter"

/**
 * 从播放参数 param[3] 解析视频类型：3 为 H.265（13），0/1/2 为 H.264（10），其余返回 null。
 */
internal fun resolveVideoTypeFromParam(paramArr: IntArray?): Int? {
    val last = paramArr?.getOrNull(PpcsVideoCodecHint.PARAM_INDEX)
    return when {
        last == PpcsVideoCodecHint.H265 -> LuMediaDecoder.LuMediaType_H265
        last == PpcsVideoCodecHint.H264_BASELINE || last == PpcsVideoCodecHint.H264_MAIN || last == PpcsVideoCodecHint.H264_HIGH -> LuMediaDecoder.LuMediaType_H264
        else -> null
    }
}

/** 按 Annex-B 起始码简单判别 H.264/H.265。 */
internal fun guessVideoTypeFromNal(data: ByteArray): Int? {
    if (data.size < 6) return null
    var start = 0
    // Checks at most eight start codes, so data made only of unrecognised NAL units ends in null
    // rather than a longer scan.
    repeat(8) {
        val code = findAnnexBStartCode(data, start) ?: return null
        if (code >= data.size) return null
        val b0 = data[code].toInt() and 0xFF
        val h264Type = b0 and 0x1F
        val h265Type = (b0 shr 1) and 0x3F
        // The H.264 test runs first on the low five bits. For example, 0x67 gives 7 and yields
        // H264, while 0x40 gives 0 here and then H.265 type 32.
        if (h264Type in 1..23) return LuMediaDecoder.LuMediaType_H264
        if (h265Type in 16..34) return LuMediaDecoder.LuMediaType_H265
        start = code + 1
    }
    return null
}

/**
 * Returns the index just past a 00 00 01 or 00 00 00 01 start code at or after startIndex, or null
 * if there is none.
 */
private fun findAnnexBStartCode(data: ByteArray, startIndex: Int): Int? {
    var i = startIndex.coerceAtLeast(0)
    while (i + 3 < data.size) {
        val a1 = data[i].toInt() and 0xFF
        val a2 = data[i + 1].toInt() and 0xFF
        if (a1 == 0x00 && a2 == 0x00) {
            val a3 = data[i + 2].toInt() and 0xFF
            if (a3 == 0x01) return i + 3
            if (i + 4 < data.size) {
                val a4 = data[i + 3].toInt() and 0xFF
                if (a3 == 0x00 && a4 == 0x01) return i + 4
            }
        }
        i++
    }
    return null
}

internal fun videoTypeName(videoType: Int): String {
    return when (videoType) {
        LuMediaDecoder.LuMediaType_H264 -> "H264"
        LuMediaDecoder.LuMediaType_H265 -> "H265"
        else -> videoType.toString()
    }
}
