/*
 * Exports the audio track of a CS media stream, read from a remote URL or a local file, into a WAV
 * file. Both public entry points wrap their source and call the private exportToWav. That method
 * checks the input, clears the output path, takes a per-device native lease and runs one
 * CloudDownloadAudioExportSession. The session feeds raw bytes into LuPPCSParseTool and receives
 * audio, video and command callbacks filtered by its parserId. It decodes audio to PCM and appends
 * it through a lazily created PcmWavWriter. Cancellation comes from the polled isCanceled lambda
 * or from requestCancel closing the stream, and native state is torn down in export's finally
 * block.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioSampleRate
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioType
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mykj.ppcstool.com.LuMediaDecoder
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Cloud 音频导出实现。
 *
 * ## 模块职责
 * 1. 把云 CS 原始码流交给 SDK 解析，并把音频回调解码为 PCM 流。
 * 2. 在导出过程中按需初始化视频解码器。
 * 3. 把 PCM 输出封装为 `wav` 文件。
 */
class CloudDownloadAudioExporterImpl(
    private val logger: Logger,
) : CloudDownloadAudioExporter {

    override suspend fun exportToWav(
        deviceId: String,
        sourceUrl: String,
        outputPath: String,
        isCanceled: () -> Boolean,
    ): CloudMediaOpResult<CloudDownloadAudioExportResult> {
        // The URL is trimmed here, so a URL made only of whitespace becomes blank and is rejected
        // by RemoteUrl.isReadable as invalid input.
        return exportToWav(
            deviceId = deviceId,
            source = CloudCsStreamAudioSource.RemoteUrl(sourceUrl.trim()),
            outputPath = outputPath,
            isCanceled = isCanceled
        )
    }

    override suspend fun exportLocalFileToWav(
        deviceId: String,
        sourcePath: String,
        outputPath: String,
        isCanceled: () -> Boolean,
    ): CloudMediaOpResult<CloudDownloadAudioExportResult> {
        // The file is not opened here; LocalFile.isReadable later rejects a missing path, a
        // directory or an empty file before any work starts.
        return exportToWav(
            deviceId = deviceId,
            source = CloudCsStreamAudioSource.LocalFile(File(sourcePath.trim())),
            outputPath = outputPath,
            isCanceled = isCanceled
        )
    }

    private suspend fun exportToWav(
        deviceId: String,
        source: CloudCsStreamAudioSource,
        outputPath: String,
        isCanceled: () -> Boolean,
    ): CloudMediaOpResult<CloudDownloadAudioExportResult> = withContext(Dispatchers.IO) {
        val trimmedDeviceId = deviceId.trim()
        val trimmedOutputPath = outputPath.trim()
        // Every validation failure returns before the output file, the lease or the native parser
        // is touched.
        if (trimmedDeviceId.isBlank() || trimmedOutputPath.isBlank() || !source.isReadable()) {
            return@withContext CloudMediaOpResult.Failure(
                CloudMediaFailureReason.InvalidInput(CloudMediaOperation.AudioExport)
            )
        }
        val exportTraceId = buildExportTraceId(trimmedDeviceId)
        val outputFile = File(trimmedOutputPath)
        // The mkdirs result is ignored, so an uncreatable directory only shows up later as a
        // failure to write the output.
        outputFile.parentFile?.takeIf { !it.exists() }?.mkdirs()
        // A previous file at the output path is removed first, so its old content cannot pass the
        // size check that runs after decoding.
        runCatching { if (outputFile.exists()) outputFile.delete() }
        // parser 直接以设备 ID 作为标识
        val session = CloudDownloadAudioExportSession(
            parserId = trimmedDeviceId,
            exportTraceId = exportTraceId,
            deviceId = trimmedDeviceId,
            source = source,
            outputFile = outputFile,
            logger = logger,
            isCanceled = isCanceled,
        )
        // Acquiring the lease can block; an interrupt while waiting is reported as Canceled, and
        // requestPreempted is the callback that stops this session.
        val lease = try {
            CloudCsStreamNativeLeaseManager.acquire(
                deviceId = trimmedDeviceId,
                kind = CloudCsStreamNativeTaskKind.AudioExport,
                onPreempted = session::requestPreempted,
            )
        } catch (_: InterruptedException) {
            return@withContext CloudMediaOpResult.Failure(
                CloudMediaFailureReason.Canceled(CloudMediaOperation.AudioExport)
            )
        }
        // The lease is released in finally, so it is returned on success, on failure and on
        // exceptions thrown by export.
        try {
            session.export()
        } finally {
            lease.release()
        }
    }

    /**
     * 云音频导出 source。
     *
     * ## 模块职责
     * 1. 统一远端 URL 与本地文件两类 CS 码流来源。
     */
    private sealed interface CloudCsStreamAudioSource {
        /**
         * This is the only check exportToWav makes on the source before creating a session.
         */
        fun isReadable(): Boolean
        data class RemoteUrl(val value: String) : CloudCsStreamAudioSource {
            override fun isReadable(): Boolean = value.isNotBlank()
        }

        data class LocalFile(val value: File) : CloudCsStreamAudioSource {
            override fun isReadable(): Boolean = value.isFile && value.length() > 0L
        }
    }

    /**
     * 单次 Cloud 音频导出会话。
     *
     * ## 模块职责
     * 1. 负责初始化解码 parser、回传视频/音频回调并写出 `wav`。
     * 2. 对取消与异常场景做统一收口，避免遗留半截输出文件。
     */
    private class CloudDownloadAudioExportSession(
        private val parserId: String,
        private val exportTraceId: String,
        private val deviceId: String,
        private val source: CloudCsStreamAudioSource,
        private val outputFile: File,
        private val logger: Logger,
        private val isCanceled: () -> Boolean,
    ) : LuPPCSParseTool.LuPPCSParseToolCallback {

        /**
         * This flag is set by requestCancel or when the polled isCanceled lambda returns true.
         * Every callback checks it, so data arriving late is dropped after cancellation.
         */
        private val canceled = AtomicBoolean(false)
        /**
         * This flag only changes which failure reason cancellationFailure reports; it never stops
         * work on its own.
         */
        private val preempted = AtomicBoolean(false)
        /**
         * Three separate locks guard the WAV writer, the shared decode buffer and one-time video
         * decoder setup, so these steps do not block each other.
         */
        private val writerLock = Any()
        private val decodeLock = Any()
        private val videoDecoderLock = Any()

        /** 当前正在读取的输入；[requestCancel] 关闭它以打断阻塞中的读取。 */
        @Volatile
        private var activeInput: Closeable? = null

        /** 远端来源的连接；[requestCancel] 通过 `disconnect` 中断下载。 */
        @Volatile
        private var activeConnection: HttpURLConnection? = null

        /**
         * This output buffer starts at 10240 bytes, may be replaced by a larger one in
         * decodeToPcm, and is never shrunk.
         */
        private var decodeBuffer = ByteArray(10240)
        private var videoDecoderInited = false
        /**
         * H264 is the type used when neither the callback parameters nor the NAL guess yields one.
         */
        private var videoDecoderType = LuMediaDecoder.LuMediaType_H264
        private var wavWriter: PcmWavWriter? = null
        /**
         * A value of 0 means the sample rate is not known yet. The first decoded or passed-through
         * audio frame sets it, and the success result falls back to 8000 while it is still 0.
         */
        private var resolvedSampleRate: Int = 0
        private var pcmBytes = 0L
        private var audioCallbackCount = 0
        private var audioFrameCount = 0
        private var audioDecodeFailureCount = 0
        private var legacyPcmFallbackAudioFrameCount = 0
        private var videoFrameCount = 0
        private var cmdEventCount = 0

        /**
         * Closing the input makes a blocked read fail; export's catch then sees the canceled flag
         * and reports cancellation instead of a processing error.
         */
        fun requestCancel() {
            canceled.set(true)
            runCatching { activeInput?.close() }
            runCatching { activeConnection?.disconnect() }
        }

        /**
         * The preempted flag is set before cancelling, so cancellationFailure can already see it
         * when the read loop stops.
         */
        fun requestPreempted() {
            preempted.set(true)
            requestCancel()
        }

        suspend fun export(): CloudMediaOpResult<CloudDownloadAudioExportResult> = withContext(Dispatchers.IO) {
            try {
                logger.i(
                    "CloudAudioExporter",
                    "cloud.audio.export.start device=$deviceId trace=$exportTraceId parser=$parserId output=${outputFile.name}"
                )
                // The parser cache is cleared before the callback is registered, so no leftover
                // data kept under the same parserId (the device ID) mixes into this run.
                LuPPCSParseTool.clearCSStreamCache(parserId)
                LuPPCSParseTool.registCallback(parserId, this@CloudDownloadAudioExportSession)
                openInput().use { input ->
                    activeInput = input
                    // Input is fed to the parser in chunks of at most 32 KiB.
                    val readBuffer = ByteArray(32 * 1024)
                    // The loop ends on the internal flag, on the caller's lambda, or at end of
                    // stream; a zero-byte read just tries again.
                    while (!canceled.get()) {
                        if (isCanceled()) {
                            canceled.set(true)
                            break
                        }
                        val read = input.read(readBuffer)
                        if (read < 0) break
                        if (read == 0) continue

                        // Only the bytes actually read are copied, because readBuffer is reused by
                        // the next iteration.
                        LuPPCSParseTool.decodeCSStreamData(parserId, readBuffer.copyOf(read), read)
                    }
                }
                activeInput = null

                // On cancellation the partial WAV is closed and deleted, so no truncated file is
                // left behind.
                if (canceled.get()) {
                    closeWriterQuietly()
                    runCatching { outputFile.delete() }
                    return@withContext cancellationFailure()
                }

                // This clear runs after end of stream; if it fails, the failure is only logged and
                // the export goes on to the output checks.
                runCatching { LuPPCSParseTool.clearCSStreamCache(parserId) }
                    .onFailure {
                        logger.w(
                            "CloudAudioExporter",
                            "cloud.audio.export.flush.failed device=$deviceId trace=$exportTraceId parser=$parserId",
                            it
                        )
                    }
                // The writer is closed before the following check reads the file length.
                closeWriterQuietly()

                // 仅有 WAV 头（44 字节）或没有 PCM 数据时视为导出失败
                if (pcmBytes <= 0L || !outputFile.exists() || outputFile.length() <= 44L) {
                    // A file of exactly 44 bytes, only a WAV header, counts as empty and is
                    // deleted just like a missing file or zero PCM bytes.
                    runCatching { outputFile.delete() }
                    logger.w(
                        "CloudAudioExporter",
                        "cloud.audio.export.empty device=$deviceId trace=$exportTraceId parser=$parserId cmdEvents=$cmdEventCount videoFrames=$videoFrameCount audioCallbacks=$audioCallbackCount audioFrames=$audioFrameCount audioDecodeFailures=$audioDecodeFailureCount legacyPcmFallbackAudioFrames=$legacyPcmFallbackAudioFrameCount decoderInited=$videoDecoderInited videoType=${videoTypeName(videoDecoderType)} pcmBytes=$pcmBytes"
                    )
                    return@withContext CloudMediaOpResult.Failure(
                        CloudMediaFailureReason.ProcessingFailed(CloudMediaOperation.AudioExport)
                    )
                }

                logger.i(
                    "CloudAudioExporter",
                    "cloud.audio.export.success device=$deviceId trace=$exportTraceId parser=$parserId sampleRate=$resolvedSampleRate pcmBytes=$pcmBytes cmdEvents=$cmdEventCount videoFrames=$videoFrameCount audioCallbacks=$audioCallbackCount audioFrames=$audioFrameCount audioDecodeFailures=$audioDecodeFailureCount legacyPcmFallbackAudioFrames=$legacyPcmFallbackAudioFrameCount decoderInited=$videoDecoderInited videoType=${videoTypeName(videoDecoderType)} output=${outputFile.name}"
                )
                // Reaching this point needs pcmBytes > 0, which means a writer was created, and
                // creating the writer also set resolvedSampleRate.
                CloudMediaOpResult.Success(
                    CloudDownloadAudioExportResult(
                        outputPath = outputFile.absolutePath,
                        sampleRate = if (resolvedSampleRate > 0) resolvedSampleRate else 8000,
                        pcmBytes = pcmBytes,
                    )
                )
            } catch (throwable: Throwable) {
                // A closed stream after requestCancel lands here as an IOException; the writer is
                // closed and the partial output deleted before the reason is chosen.
                closeWriterQuietly()
                runCatching { outputFile.delete() }
                // Any exception seen while cancelled is reported as a cancellation, not as a
                // processing failure.
                if (canceled.get() || isCanceled()) {
                    return@withContext cancellationFailure()
                }
                logger.w(
                    "CloudAudioExporter",
                    "cloud.audio.export.failed device=$deviceId trace=$exportTraceId parser=$parserId",
                    throwable
                )
                CloudMediaOpResult.Failure(
                    CloudMediaFailureReason.ProcessingFailed(CloudMediaOperation.AudioExport)
                )
            } finally {
                // This runs on every path, including the early returns. Each native cleanup step
                // is wrapped on its own, so one failure cannot skip the later ones, and a second
                // writer close does nothing.
                activeInput = null
                activeConnection = null
                closeWriterQuietly()
                runCatching { LuPPCSParseTool.clearCSStreamCache(parserId) }
                runCatching { LuPPCSParseTool.unregistCallback(parserId) }
                runCatching { LuMediaDecoder.deinitDecoder(parserId) }
            }
        }

        /**
         * The caller's lambda is checked first. If the caller cancelled and the task was also
         * preempted, the result is Canceled; Preempted is reported only when the caller did not
         * cancel.
         */
        private fun cancellationFailure(): CloudMediaOpResult.Failure {
            val reason = when {
                isCanceled() -> CloudMediaFailureReason.Canceled(CloudMediaOperation.AudioExport)
                preempted.get() -> CloudMediaFailureReason.Preempted(CloudMediaOperation.AudioExport)
                else -> CloudMediaFailureReason.Canceled(CloudMediaOperation.AudioExport)
            }
            return CloudMediaOpResult.Failure(reason)
        }

        // 收口点播音频导出过程中的 Closeable。
        private class CloseableInput(
            private val input: InputStream,
            private val connection: HttpURLConnection? = null,
        ) : Closeable {
            /**
             * Returns the byte count, or -1 at end of stream, as InputStream.read does.
             */
            fun read(buffer: ByteArray) = input.read(buffer)

            /**
             * Stream close and disconnect are each wrapped on their own, so a failing close still
             * leads to a disconnect.
             */
            override fun close() {
                runCatching { input.close() }
                runCatching { connection?.disconnect() }
            }
        }

        /**
         * The remote connection is published to activeConnection before connect(), so
         * requestCancel can disconnect it even while connecting or downloading.
         */
        private fun openInput(): CloseableInput {
            return when (source) {
                is CloudCsStreamAudioSource.RemoteUrl -> {
                    val connection = (URL(source.value).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        // Both timeouts are 15 seconds, so a stalled server ends the export with
                        // an exception instead of hanging.
                        connectTimeout = 15_000
                        readTimeout = 15_000
                        instanceFollowRedirects = true
                    }
                    activeConnection = connection
                    try {
                        connection.connect()
                        CloseableInput(connection.inputStream, connection)
                    } catch (throwable: Throwable) {
                        // A failed connect or stream open disconnects and rethrows; export's catch
                        // turns it into a failure or a cancellation.
                        runCatching { connection.disconnect() }
                        throw throwable
                    }
                }

                is CloudCsStreamAudioSource.LocalFile -> CloseableInput(FileInputStream(source.value))
            }
        }

        override fun handleCmdData(devid: String, json: ByteArray) {
            // Callbacks for other parser IDs are ignored; command events are only counted for the
            // log lines.
            if (canceled.get() || devid != parserId) return
            cmdEventCount += 1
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
            paramArr: IntArray,
        ) {
            if (canceled.get() || devid != parserId) return
            if (data.isEmpty()) return
            // The frame is cut to length only when length lies between 1 and size - 1. For
            // example, a 100-byte array with length 60 gives 60 bytes, while length 0, 100 or 150
            // keeps all 100.
            val totalBytes = if (length in 1 until data.size) data.copyOf(length) else data
            // Video frames are never decoded or written here; they only trigger one-time decoder
            // setup and are counted.
            ensureVideoDecoderInitialized(totalBytes, frameType, paramArr)
            videoFrameCount += 1
        }

        override fun handleAudioData(
            devid: String,
            data: ByteArray,
            length: Int,
            frameType: Int,
            timestamp: Long,
        ) {
            if (canceled.get() || devid != parserId) return
            if (data.isEmpty()) return
            audioCallbackCount += 1

            // The length argument is passed to fromCallbackIndex. If that yields no rate, the rate
            // already resolved is used, and 8000 if none is resolved yet.
            val callbackRate = PpcsAudioSampleRate.fromCallbackIndex(length)
            val sampleRate = callbackRate ?: resolvedSampleRate.takeIf { it > 0 } ?: 8000
            // Frames that fail to decode are skipped and counted inside decodeToPcm.
            val decoded = decodeToPcm(data, frameType, sampleRate) ?: return

            synchronized(writerLock) {
                // The writer is created on the first decoded frame using that frame's rate. Later
                // frames are appended to the same writer whatever rate they report.
                val writer = wavWriter ?: PcmWavWriter(outputFile, sampleRate).also {
                    wavWriter = it
                    resolvedSampleRate = sampleRate
                }
                writer.write(decoded)
                pcmBytes += decoded.size.toLong()
                audioFrameCount += 1
            }
        }

        /**
         * Download packets from the parser are ignored by this exporter.
         */
        override fun handleDownloadData(
            devid: String,
            data: ByteArray,
            length: Int,
            pakNum: Int,
            userid: Int,
        ) {
        }

        private fun decodeToPcm(input: ByteArray, frameType: Int, sampleRate: Int): ByteArray? {
            // When normalisation changes the reported type, the frame is counted as a legacy
            // fallback but is still processed.
            val normalizedAudioType = PpcsAudioType.normalizeOrLegacyDefault(frameType)
            if (normalizedAudioType != frameType) {
                legacyPcmFallbackAudioFrameCount++
            }
            // 类型 1 为原始 PCM，直接透传
            if (normalizedAudioType == PpcsAudioType.PCM) {
                if (resolvedSampleRate <= 0) resolvedSampleRate = sampleRate
                // The PCM input is copied so the written bytes do not share the caller's array.
                return input.copyOf()
            }

            // Any normalised type other than G711A, AAC or G711U is decoded as PCM.
            val decodeType = when (normalizedAudioType) {
                PpcsAudioType.G711A -> LuMediaDecoder.LuAudioType_G711A
                PpcsAudioType.AAC -> LuMediaDecoder.LuAudioType_AAC
                PpcsAudioType.G711U -> LuMediaDecoder.LuAudioType_G711U
                else -> LuMediaDecoder.LuAudioType_PCM
            }

            synchronized(decodeLock) {
                // AAC reserves 9x the input size and other types 4x, with at least 10 KiB and at
                // most 256 KiB. For example, 2000 bytes of AAC need 18000, 500 bytes of G711 need
                // 10240, and 40000 bytes of AAC are capped at 262144.
                val requiredSize = if (decodeType == LuMediaDecoder.LuAudioType_AAC) {
                    maxOf(10 * 1024, input.size * 9)
                } else {
                    maxOf(10 * 1024, input.size * 4)
                }.coerceAtMost(256 * 1024)
                if (decodeBuffer.size < requiredSize) {
                    decodeBuffer = ByteArray(requiredSize)
                }
                // A thrown exception counts as a decode failure, the same as a size of zero or
                // less.
                val decodeSize = runCatching {
                    LuMediaDecoder.decodeAudio(parserId, input, decodeType, sampleRate, decodeBuffer, decodeBuffer.size)
                }.getOrDefault(-1)
                if (decodeSize <= 0) {
                    audioDecodeFailureCount += 1
                    return null
                }
                if (resolvedSampleRate <= 0) resolvedSampleRate = sampleRate
                // Only the decoded bytes are copied out, because decodeBuffer is reused by the
                // next call.
                return decodeBuffer.copyOf(decodeSize)
            }
        }

        /**
         * 收到首个视频帧时初始化视频解码器，只执行一次。
         *
         * 视频类型优先取回调参数，其次对关键帧按 NAL 推断，最后沿用当前默认值。
         */
        private fun ensureVideoDecoderInitialized(frameData: ByteArray, frameType: Int, paramArr: IntArray) {
            // The check and the initialisation run under one lock, so concurrent video callbacks
            // cannot initialise the decoder twice.
            synchronized(videoDecoderLock) {
                if (videoDecoderInited) return

                val initializedType = resolveVideoTypeFromParam(paramArr)
                    ?: (if (frameType == 1) guessVideoTypeFromNal(frameData) else null)
                    ?: videoDecoderType
                videoDecoderType = initializedType
                val ret = runCatching {
                    LuMediaDecoder.initDecoder(parserId, initializedType)
                }.getOrDefault(-1)
                // After a failed init the flag stays false, so the next video frame tries again,
                // possibly with a different type.
                if (ret < 0) {
                    logger.w(
                        "CloudAudioExporter",
                        "cloud.audio.export.decoder.init.failed device=$deviceId trace=$exportTraceId parser=$parserId videoType=${videoTypeName(initializedType)} ret=$ret"
                    )
                    return
                }

                videoDecoderInited = true
                logger.i(
                    "CloudAudioExporter",
                    "cloud.audio.export.decoder.init device=$deviceId trace=$exportTraceId parser=$parserId videoType=${videoTypeName(initializedType)}"
                )
            }
        }

        /**
         * Safe to call repeatedly: after the first close the writer is null and later calls do
         * nothing.
         */
        private fun closeWriterQuietly() {
            synchronized(writerLock) {
                runCatching { wavWriter?.close() }
                wavWriter = null
            }
        }
    }

    /**
     * 生成云音频导出 trace。
     *
     * ## 功能说明
     * 1. 统一 remote/local CS 音频转换链的日志关联口径。
     */
    internal fun buildExportTraceId(deviceId: String): String {
        // The nanoTime suffix tells apart exports of the same device in the logs, for example a
        // device "cam1" gives "cam1-cloud-audio-<nanos>".
        return "${deviceId}-cloud-audio-${System.nanoTime()}"
    }
}
