/*
 * Plays encrypted cloud recording segments, from local files or HTTP, by pushing their bytes into
 * the native LuPPCSParseTool parser. Its callbacks yield video and audio, which are decoded into
 * YUV frames for a YuvRenderTarget and PCM for an AudioTrack, and can be written to a .mov
 * recording. start() takes a native lease on a helper thread, registers the parser callback, then
 * launches a decode thread and a download thread. Workers and main-thread callbacks hold a run
 * token that start() and stop() bump, so work from an older run is dropped. Native teardown and
 * worker joins run on a cleanup thread that the next start() waits for.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.MediaAssetFailureReason
import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.media.MediaAssetOperation
import com.pelvivio.look_cam.ppcs.media.audio.AudioTrackCompat
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioSampleRate
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioType
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsVideoCodecHint
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mykj.ppcstool.com.LuMediaDecoder
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Besides the controller API, this object is the parser callback: registCallback hands it to
 * LuPPCSParseTool under parserId. handleVideoData and handleAudioData discard frames whose devid
 * differs from the current parserId, or that arrive while not running. The storage root is
 * resolved through mediaStorageRootProvider on every access of mediaStorageRoot, so a snapshot or
 * recording uses whatever root the provider returns at that moment.
 */
internal class CloudEncryptedPlaybackControllerImpl(
    private val context: Context,
    private val mediaStorageRootProvider: (Context) -> File,
    private val oemId: Int,
    private val logger: Logger,
    private val isDebugBuild: Boolean
) : CloudEncryptedPlaybackController, LuPPCSParseTool.LuPPCSParseToolCallback {

    /**
     * Main-looper handler for client callbacks, the first-frame timeout and end or error dispatch.
     * stop() calls removeCallbacksAndMessages(null), so messages a stopped run had queued but not
     * yet delivered are discarded.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards renderTarget, callback, the worker thread references and the native lease fields.
     * Callbacks and rendering also run while holding it, so stop() cannot clear callback or
     * renderTarget in the middle of a delivery.
     */
    private val lifecycleLock = Any()
    /**
     * pauseLock, decodeLock and audioLock are java.lang.Object instances because the code calls
     * wait and notifyAll on them, which Kotlin's Any does not expose. The download thread waits on
     * pauseLock, the decode thread on decodeLock and the audio thread on audioLock.
     */
    private val pauseLock = Object()
    private val decodeLock = Object()
    private val audioLock = Object()
    /**
     * Held around the native decoder, recorder, parser-cache and callback-registration calls, so
     * decoding, YUV reads, audio decoding and recorder writes do not overlap. decodeCSStreamData
     * and convertYUV2RGB are called without it.
     */
    private val nativeLock = Any()
    /**
     * Protects the shared, growable audioDecodeBuf inside decodeToPcm.
     */
    private val audioDecodeLock = Any()
    /**
     * Held while creating, writing to, stopping and releasing audioTrack, so a write from the
     * audio thread finishes before the track it uses is released.
     */
    private val audioTrackIoLock = Any()
    /**
     * Serializes starting the audio thread and clearing audioPlayThread, so two callers cannot
     * both see no live thread and start two.
     */
    private val audioPlayThreadLock = Any()
    /**
     * Guards lastYuv together with its width and height, so a snapshot copy sees a matching buffer
     * and size.
     */
    private val snapshotLock = Any()
    /**
     * Guards the recording flags, the timeline state and recordCache. Native recorder writes
     * happen outside it, after the entry has been chosen under the lock.
     */
    private val recordLock = Any()

    /**
     * Set true by the start helper thread once the lease is held and the token still matches, and
     * set false by stop(). The native wrappers and the parser callbacks do nothing while it is
     * false.
     */
    private val running = AtomicBoolean(false)
    /**
     * Incremented by start() and by stop(). A worker or posted callback captures the value at
     * launch and stops acting once isActive sees a different token, which is how late work of a
     * previous run is dropped.
     */
    private val runToken = AtomicLong(0L)
    /**
     * errorDispatched and endedDispatched let one error and one end be reported per run; start()
     * resets both.
     */
    private val errorDispatched = AtomicBoolean(false)
    private val endedDispatched = AtomicBoolean(false)

    /**
     * Trimmed device id from the config, used in logs and output file names. start() uses it as
     * parserId, or cloud_stream when it is blank.
     */
    @Volatile private var virtualDeviceId: String = ""
    /**
     * Key under which the parser callback and the decoder are registered. Callbacks for another
     * devid are ignored. stop() blanks it, so native wrappers that compare against it refuse
     * further calls from old threads.
     */
    @Volatile private var parserId: String = ""
    @Volatile private var callback: CloudPlaybackCallback? = null
    @Volatile private var renderTarget: YuvRenderTarget? = null
    /**
     * Config sources that have at least a url or a local path, trimmed, with negative durations
     * and timestamp bounds clamped to zero. stop() replaces the list with an empty one.
     */
    @Volatile private var sources: List<CloudEncryptedPlaybackSource> = emptyList()
    /**
     * When true, reaching the end posts onPlaybackEnded and then stops the run.
     */
    @Volatile private var stopWhenPlaybackEnds: Boolean = true
    /**
     * Seek target in ms across the source list, clamped at zero. Frames before it are decoded but
     * not rendered, sources that end before it are skipped, and audio is dropped until the first
     * frame is shown.
     */
    @Volatile private var startPositionMs: Long = 0L
    /**
     * Lease from CloudCsStreamNativeLeaseManager and the parser id it was acquired for.
     * releaseNativeLease releases it when called with that same id.
     */
    @Volatile private var nativeLease: CloudCsStreamNativeLease? = null
    @Volatile private var nativeLeaseParserId: String = ""

    @Volatile private var downloadThread: Thread? = null
    @Volatile private var decodeThread: Thread? = null

    /**
     * HTTP connection of the download in progress, kept so stop() can disconnect it and unblock a
     * read.
     */
    @Volatile private var currentConnection: HttpURLConnection? = null
    /**
     * Index of the source being downloaded, set by the download thread before that source is fed.
     * Parser callbacks read it to tag frames and audio with their source.
     */
    @Volatile private var currentSourceIndex: Int = 0
    /**
     * Set by the download thread after its loop. The decode thread treats an empty queue with this
     * flag set as the end of playback.
     */
    @Volatile private var downloadCompleted: Boolean = false
    /**
     * Read by the download, decode and audio loops, which wait while it is true. Audio callbacks
     * that arrive while paused are dropped.
     */
    @Volatile private var playbackPaused: Boolean = false
    /**
     * Set by the decode thread on the first rendered frame of a run. The first-frame timeout and
     * the end-of-run check read it.
     */
    @Volatile private var firstFrameDispatched: Boolean = false
    /**
     * decoderInited records a successful initDecoder. decoderType is the codec the decoder was, or
     * will be, initialised with; it follows the detected stream type until the decoder has been
     * set up or has decoded once.
     */
    @Volatile private var decoderInited: Boolean = false
    @Volatile private var decoderType: Int = LuMediaDecoder.LuMediaType_H264
    /**
     * streamVideoType and streamAudioType hold the last codec seen on the stream; startRecording
     * reads them.
     */
    @Volatile private var streamVideoType: Int = LuMediaDecoder.LuMediaType_H264
    @Volatile private var streamAudioType: Int = PpcsAudioType.PCM
    /**
     * Set once a frame decodes in this run. With a start position it lets the run end normally
     * even when no frame was shown, because every decoded frame lay before the start position.
     */
    @Volatile private var decodedOnce: Boolean = false
    /**
     * Limits the key-frame decode-failure warning to once per source; it is cleared when the
     * decode thread moves to a new source.
     */
    @Volatile private var keyframeDecodeFailureLogged: Boolean = false
    /**
     * Copy of the last rendered YUV420p frame and its size. It is the source for captureSnapshot
     * and gives the preferred recording dimensions.
     */
    @Volatile private var lastYuv: ByteArray? = null
    @Volatile private var lastYuvWidth: Int = 0
    @Volatile private var lastYuvHeight: Int = 0

    /**
     * When false, decoded audio is not queued and the AudioTrack is released. Audio is still
     * cached and recorded, because the record path does not check this flag.
     */
    @Volatile private var listeningEnabled: Boolean = true
    /**
     * Sample rate of the last audio callback, defaulting to 8000. It is used for the AudioTrack,
     * for audio decoding and for the recorder.
     */
    @Volatile private var sampleRate: Int = 8000
    @Volatile private var audioTrack: AudioTrack? = null
    /**
     * Rate the current audioTrack was built with. A mismatch with sampleRate makes
     * initAudioTrackIfNeeded rebuild the track.
     */
    @Volatile private var audioTrackSampleRate: Int = 0
    @Volatile private var audioPlayThread: Thread? = null
    /**
     * Latest stop-cleanup thread. A new cleanup waits for it, and start() waits for it before
     * taking a new lease.
     */
    @Volatile private var stopCleanupThread: Thread? = null

    /**
     * isRecording, recordPath and recordOwnerId are set together once a recording has written its
     * cached entries. They are cleared by stopRecording or stop().
     */
    @Volatile private var isRecording: Boolean = false
    @Volatile private var recordPath: String? = null
    @Volatile private var recordOwnerId: String = ""
    /**
     * Last recorded timestamp in microseconds over both streams; each new entry is pushed to at
     * least one microsecond after it. The audio and video fields beside it hold the per-stream
     * last values, with -1 meaning none yet.
     */
    @Volatile private var recordLastTimestampUs: Long = 0L
    @Volatile private var recordLastAudioTimestampUs: Long = -1L
    @Volatile private var recordLastVideoTimestampUs: Long = -1L
    /**
     * Per-source state for turning raw record timestamps into milliseconds: the source index it
     * belongs to, a base raw value, a divisor of 1 or 1000 that stays fixed once inferred, and the
     * previous raw value.
     */
    @Volatile private var recordTimelineSourceIndex: Int = -1
    @Volatile private var recordTimelineBaseRaw: Long = -1L
    @Volatile private var recordTimelineDivisor: Long = 1L
    @Volatile private var recordTimelineDivisorLocked: Boolean = false
    @Volatile private var recordTimelineLastRaw: Long = -1L
    /**
     * Write counters that throttle the recorder write logs.
     */
    @Volatile private var recordVideoWriteCount: Long = 0L
    @Volatile private var recordAudioWriteCount: Long = 0L
    /**
     * Same kind of base, divisor and previous-raw state as the record timeline, but used for the
     * playback position. resetSourceTiming resets it when a source starts.
     */
    @Volatile private var sourceTimestampBaseRaw: Long = -1L
    @Volatile private var sourceTimestampDivisor: Long = 1L
    @Volatile private var sourceTimestampDivisorLocked: Boolean = false
    @Volatile private var sourceLastRawTimestamp: Long = -1L
    /**
     * Real time and stream position of the last rendered frame, used by pacePlayback; -1 means
     * there is no reference yet.
     */
    @Volatile private var playbackLastRenderElapsedMs: Long = -1L
    @Volatile private var playbackLastRenderPositionMs: Long = -1L
    /**
     * Source index and last output of the monotonic position clock, so the reported position
     * within a source does not move backwards.
     */
    @Volatile private var progressClockSourceIndex: Int = -1
    @Volatile private var progressClockLastOutputPositionMs: Long = -1L
    /**
     * Real time of the last onPlaybackProgress post, which throttles that callback to one per 500
     * ms.
     */
    @Volatile private var playbackLastProgressDispatchElapsedMs: Long = 0L

    /**
     * Compressed frames waiting for the decode thread. Its size is bounded by the backpressure in
     * handleVideoData, not by the initial capacity passed here.
     */
    private val frameQueue = ArrayDeque<CloudCompressedVideoFrame>(VIDEO_FRAME_QUEUE_MAX)
    /**
     * Decoded PCM chunks for the audio thread, capped at 64 by dropping the oldest.
     */
    private val audioQueue = ArrayDeque<ByteArray>(64)
    /**
     * Rolling cache of recent entries that begins with a video key frame, so a recording can be
     * seeded from it. Trimming keeps it near RECORD_CACHE_MAX_ENTRIES.
     */
    private val recordCache = ArrayDeque<CloudRecordEntry>(RECORD_CACHE_MAX_ENTRIES)
    /**
     * Reusable output buffer for native audio decoding, grown on demand under audioDecodeLock.
     */
    private var audioDecodeBuf: ByteArray = ByteArray(10 * 1024)
    /**
     * Numbers frames as they are enqueued in a run. The decode thread treats a jump of more than
     * one as lost frames and waits for the next key frame.
     */
    private val enqueuedFrameSequence = AtomicLong(0L)

    private val stopCleanupLock = Any()

    private val mediaStorageRoot: File
        get() = mediaStorageRootProvider(context)

    /**
     * Replaces any active run: it stops that run, resets per-run state and normalises the config,
     * then finishes setup on a helper thread so the caller does not block on cleanup or on the
     * lease. Invalid sources and a missing native library are reported at once through
     * dispatchError. That path needs the token to match, but running is still false at this point.
     */
    override fun start(
        config: CloudEncryptedPlaybackConfig,
        renderTarget: YuvRenderTarget,
        callback: CloudPlaybackCallback
    ) {
        // Any flag, connection or thread left over counts as a live run. It is stopped first,
        // which bumps runToken and schedules native cleanup.
        val hadRunningState = synchronized(lifecycleLock) {
            running.get() || currentConnection != null || downloadThread != null || decodeThread != null || audioPlayThread != null
        }
        if (hadRunningState) {
            stop()
        }
        // Token of this run, captured by the helper and worker threads. A stop() or another
        // start() changes runToken and retires them.
        val startToken = runToken.incrementAndGet()
        errorDispatched.set(false)
        endedDispatched.set(false)
        firstFrameDispatched = false
        decoderInited = false
        decoderType = LuMediaDecoder.LuMediaType_H264
        streamVideoType = LuMediaDecoder.LuMediaType_H264
        streamAudioType = PpcsAudioType.PCM
        decodedOnce = false
        keyframeDecodeFailureLogged = false
        downloadCompleted = false
        playbackPaused = false
        currentSourceIndex = 0
        enqueuedFrameSequence.set(0L)

        virtualDeviceId = config.virtualDeviceId.trim()
        parserId = virtualDeviceId.ifBlank { "cloud_stream" }
        stopWhenPlaybackEnds = config.stopWhenPlaybackEnds
        startPositionMs = config.startPositionMs.coerceAtLeast(0L)
        listeningEnabled = config.listeningEnabled
        sampleRate = 8000
        resetSourceTiming()
        resetProgressClock()
        playbackLastProgressDispatchElapsedMs = 0L
        // Sources with neither a url nor a local path after trimming are dropped. Example: a url
        // padded with spaces keeps its trimmed form, and a durationMs of -5 becomes 0.
        sources = config.sources.mapNotNull { source ->
            val url = source.url?.trim()?.takeIf { it.isNotBlank() }
            val localPath = source.localFilePath?.trim()?.takeIf { it.isNotBlank() }
            if (url == null && localPath == null) {
                null
            } else {
                source.copy(
                    url = url,
                    localFilePath = localPath,
                    durationMs = source.durationMs.coerceAtLeast(0L),
                    timestampBeginSeconds = source.timestampBeginSeconds.coerceAtLeast(0L),
                    timestampEndSeconds = source.timestampEndSeconds.coerceAtLeast(0L)
                )
            }
        }
        // Published under lifecycleLock because renderFrameIfActive and the posted callbacks read
        // these fields while holding it.
        synchronized(lifecycleLock) {
            this.renderTarget = renderTarget
            this.callback = callback
        }
        logger.d(
            TAG,
            "cloud.play.start id=$virtualDeviceId token=$startToken sources=${sources.size} " +
                "shouldStopBeforeStart=$hadRunningState"
        )

        // Drops frames and audio left from a previous run before new callbacks can queue more.
        clearQueues()
        if (sources.isEmpty()) {
            dispatchError(CloudPlaybackFailureReason.InvalidSource)
            return
        }
        // Calls getVersion on both native classes. A throw means the libraries are not usable, and
        // no thread is started.
        if (!isJniAvailable()) {
            dispatchError(CloudPlaybackFailureReason.DecoderUnavailable)
            return
        }
        // The rest of startup runs off the caller's thread, since it may wait for an earlier
        // cleanup and for the native lease.
        Thread {
            // Waits up to STOP_CLEANUP_AWAIT_TIMEOUT_MS for the previous stop's native release. If
            // that cleanup is still running, the start fails with CommandFailed instead of sharing
            // parser state with it.
            if (!awaitPendingStopCleanup()) {
                dispatchError(CloudPlaybackFailureReason.CommandFailed)
                return@Thread
            }
            val parserId = parserId
            // The preemption callback notifies the config's owner and then stops this controller
            // on a new thread, so stop() does not run inside the lease manager's call.
            val lease = try {
                CloudCsStreamNativeLeaseManager.acquire(parserId, config.nativeTaskKind) {
                    config.onNativeLeasePreempted?.invoke()
                    Thread { stop() }.start()
                }
            } catch (_: InterruptedException) {
                dispatchError(CloudPlaybackFailureReason.CommandFailed)
                return@Thread
            }
            // If stop() or another start() ran while the lease was awaited, the token differs. The
            // lease is then given back and this helper ends without touching shared state.
            synchronized(lifecycleLock) {
                if (startToken != runToken.get()) {
                    lease.release()
                    return@Thread
                }
                nativeLease = lease
                nativeLeaseParserId = parserId
                // running becomes true here, after the lease is held, so the native wrappers and
                // parser callbacks stay inert until then.
                running.set(true)
            }
            logger.d(TAG, "cloud.play.start.ready id=$virtualDeviceId token=$startToken")
            // If registration fails, the native setup for this parser id is undone, which also
            // releases the lease recorded above.
            if (!registerParseCallback()) {
                releaseNativePlayback(parserId)
                dispatchError(CloudPlaybackFailureReason.DecoderUnavailable)
                return@Thread
            }
            // The decode thread starts before the download thread so a consumer is waiting when
            // frames arrive. The 15-second first-frame timer starts last.
            dispatchConnecting()
            startDecodeThread(startToken)
            startDownloadThread(startToken)
            scheduleFirstFrameTimeout(startToken)
        }.apply {
            name = "cloud-start-${virtualDeviceId.ifBlank { "unknown" }}"
        }.start()
    }

    /**
     * Sets the flag and wakes the decode and audio waiters so they re-check it. The download
     * thread sees the flag in waitIfPaused before its next read. Ignored when no run is active.
     */
    override fun pause() {
        if (!running.get()) return
        playbackPaused = true
        logger.d(TAG, "cloud.play.pause id=$virtualDeviceId token=${runToken.get()}")
        synchronized(decodeLock) { decodeLock.notifyAll() }
        synchronized(audioLock) { audioLock.notifyAll() }
    }

    /**
     * Clears the flag and wakes all three waiting loops. It then makes sure an audio thread and
     * AudioTrack exist if listening is on.
     */
    override fun resume() {
        if (!running.get()) return
        playbackPaused = false
        logger.d(TAG, "cloud.play.resume id=$virtualDeviceId token=${runToken.get()}")
        synchronized(pauseLock) { pauseLock.notifyAll() }
        synchronized(decodeLock) { decodeLock.notifyAll() }
        synchronized(audioLock) { audioLock.notifyAll() }
        startAudioPlayThreadIfNeeded()
    }

    /**
     * Disabling drops queued PCM and releases the AudioTrack while the audio thread keeps waiting.
     * Enabling creates the thread and track again if a run is active. Recording of audio is
     * unaffected either way.
     */
    override fun setListening(enabled: Boolean) {
        listeningEnabled = enabled
        if (enabled) {
            startAudioPlayThreadIfNeeded()
        } else {
            synchronized(audioLock) {
                audioQueue.clear()
                audioLock.notifyAll()
            }
            stopAudioPlaybackOnly()
        }
    }

    /**
     * Copies the last rendered frame, converts it to ARGB and writes a JPEG under the Photo
     * folder, named after the device id and the current time. NoFrame means nothing has been
     * rendered since the last start or stop. A conversion or write failure gives ProcessingFailed.
     */
    override suspend fun captureSnapshot(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        val frame = copySnapshotFrame()
            ?: return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.NoFrame(MediaAssetOperation.Capture))
        val bitmap = toBitmapOrNull(frame)
            ?: return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.Capture))
        val photoDir = File(mediaStorageRoot, "Photo").apply { if (!exists()) mkdirs() }
        val outputFile = File(
            photoDir,
            "${virtualDeviceId.ifBlank { "cloud" }}-${System.currentTimeMillis()}.jpg"
        )
        // Quality 92 on the 0–100 scale of Bitmap.compress.
        if (!writeBitmapAsJpeg(outputFile, bitmap, 92)) {
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.Capture))
        }
        MediaAssetOpResult.Success(outputFile.absolutePath)
    }

    /**
     * Starts a .mov recording seeded from recordCache. Codec, size and seed frame are chosen under
     * recordLock. The native init and the replay of cached entries happen outside the lock, and a
     * final locked step writes entries that arrived meanwhile and sets isRecording. If a recording
     * is already running, its path is returned.
     */
    override suspend fun startRecording(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        // The locked block yields one of three results: the current path when already recording;
        // null when there is no parser, no cached video or no usable size; or a
        // CloudRecordingBootstrap.
        val bootstrap = synchronized(recordLock) {
            if (isRecording && !recordPath.isNullOrBlank()) {
                return@synchronized recordPath
            }
            val ownerId = parserId.trim()
            val cached = recordCache.toList()
            // appendRecordEntryLocked clears the cache at each key frame and rejects entries into
            // an empty cache, and trimming keeps a key frame at the head. The first cached video
            // entry is therefore the key frame that opens the cache, and it becomes the recorder's
            // first frame.
            val firstVideo = cached.firstOrNull { it is CloudRecordEntry.Video } as? CloudRecordEntry.Video
            if (ownerId.isBlank() || firstVideo == null) {
                return@synchronized null
            }
            val videoDir = File(mediaStorageRoot, "Video").apply { if (!exists()) mkdirs() }
            val filePath = File(
                videoDir,
                "${virtualDeviceId.ifBlank { "cloud" }}-cloud-record-${System.currentTimeMillis()}.mov"
            ).absolutePath
            // The last stream codec counts as a hint when it is H264 or H265.
            val engineVideoType = streamVideoType
                .takeIf { isSupportedVideoType(it) }
            // Engine audio type derived from the normalized stream audio type.
            val engineAudioType = when (PpcsAudioType.normalizeOrLegacyDefault(streamAudioType)) {
                // AAC is not listed and falls to PCM. handleAudioData caches AAC entries as
                // decoded PCM, so the recorder receives PCM for that stream.
                PpcsAudioType.G711A -> LuMediaDecoder.LuAudioType_G711A
                PpcsAudioType.G711U -> LuMediaDecoder.LuAudioType_G711U
                else -> LuMediaDecoder.LuAudioType_PCM
            }
            val engineSampleRate = sampleRate.takeIf { it > 0 } ?: 8000
            val cachedVideoCount = cached.count { it is CloudRecordEntry.Video }
            val cachedAudioCount = cached.size - cachedVideoCount
            // Dimensions come first from the last rendered frame, then from the newest cached
            // video entry with a positive size, then from the seed frame. Example: with no frame
            // rendered yet and a newest cached frame of 1280x720, the recording is 1280x720.
            val (snapshotWidth, snapshotHeight) = synchronized(snapshotLock) {
                lastYuvWidth to lastYuvHeight
            }
            val representativeVideo = cached.asReversed()
                .firstOrNull { entry ->
                    entry is CloudRecordEntry.Video && entry.width > 0 && entry.height > 0
                } as? CloudRecordEntry.Video
            val fallbackWidth = representativeVideo?.width ?: firstVideo.width
            val fallbackHeight = representativeVideo?.height ?: firstVideo.height
            val engineWidth = snapshotWidth.takeIf { it > 0 } ?: fallbackWidth
            val engineHeight = snapshotHeight.takeIf { it > 0 } ?: fallbackHeight
            // Without a positive width and height the recorder is not initialised, and the caller
            // gets NoFrame.
            if (engineWidth <= 0 || engineHeight <= 0) {
                logger.w(
                    TAG,
                    "cloud.record.start.invalidSize id=$virtualDeviceId owner=$ownerId " +
                        "snapshot=${snapshotWidth}x$snapshotHeight first=${firstVideo.width}x${firstVideo.height}"
                )
                return@synchronized null
            }
            // Codec hints in priority order: the seed frame's own type, the stream type, the
            // source url's extension, the decoder's type, a NAL scan of the seed frame, and
            // finally H264.
            val resolvedCachedVideoType = firstVideo.videoType
                ?.takeIf { isSupportedVideoType(it) }
            val resolvedSourceRecordVideoType = resolveVideoTypeFromSource(firstVideo.sourceIndex)
            val resolvedDecoderVideoType = decoderType
                .takeIf { isSupportedVideoType(it) }
            val resolvedStreamVideoType = engineVideoType
            val resolvedNalVideoType = guessVideoTypeFromNal(firstVideo.data)
            val finalEngineVideoType = resolvedCachedVideoType
                ?: resolvedStreamVideoType
                ?: resolvedSourceRecordVideoType
                ?: resolvedDecoderVideoType
                ?: resolvedNalVideoType
                ?: LuMediaDecoder.LuMediaType_H264
            // The chosen codec becomes the stream type.
            streamVideoType = finalEngineVideoType
            logger.d(
                TAG,
                "cloud.record.start id=$virtualDeviceId owner=$ownerId videoType=$finalEngineVideoType " +
                    "audioType=$engineAudioType sampleRate=$engineSampleRate " +
                    "codecHints=cached:${videoTypeName(resolvedCachedVideoType)} " +
                    "stream:${videoTypeName(resolvedStreamVideoType)} " +
                    "source:${videoTypeName(resolvedSourceRecordVideoType)} " +
                    "decoder:${videoTypeName(resolvedDecoderVideoType)} nal:${videoTypeName(resolvedNalVideoType)} " +
                    "size=${engineWidth}x$engineHeight cachedVideo=$cachedVideoCount cachedAudio=$cachedAudioCount"
            )
            CloudRecordingBootstrap(
                ownerId = ownerId,
                filePath = filePath,
                cachedEntries = cached,
                firstVideo = firstVideo,
                videoType = finalEngineVideoType,
                audioType = engineAudioType,
                sampleRate = engineSampleRate,
                width = engineWidth,
                height = engineHeight
            )
        }

        // A String means a recording is already running, and its path is returned unchanged.
        when (bootstrap) {
            null -> return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.NoFrame(MediaAssetOperation.StartRecording))
            is String -> return@withContext MediaAssetOpResult.Success(bootstrap)
        }
        if (bootstrap !is CloudRecordingBootstrap) {
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.StartRecording))
        }

        // The seed key frame's bytes go to initVideoRecord together with the codec, size, audio
        // type and sample rate. A throw counts as -1.
        val initRet = runCatching {
            synchronized(nativeLock) {
                LuMediaDecoder.initVideoRecord(
                    bootstrap.ownerId,
                    bootstrap.filePath,
                    15,
                    bootstrap.videoType,
                    bootstrap.width,
                    bootstrap.height,
                    bootstrap.firstVideo.data,
                    bootstrap.firstVideo.data.size,
                    bootstrap.audioType,
                    bootstrap.sampleRate
                )
            }
        }.getOrElse { error ->
            logger.w(TAG, "cloud.record.init failed id=$virtualDeviceId owner=${bootstrap.ownerId}", error)
            -1
        }
        if (initRet < 0) {
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.StartRecording))
        }

        // Cached entries are written outside recordLock. New callbacks keep appending to
        // recordCache meanwhile, because isRecording is still false.
        bootstrap.cachedEntries.forEach { entry ->
            writeRecordEntry(bootstrap.ownerId, entry)
        }

        // A changed parserId means stop() or a new start() ran during initialisation. The
        // recording is then abandoned and its recorder closed.
        val invalidatedDuringStart = synchronized(recordLock) {
            if (parserId != bootstrap.ownerId) {
                true
            } else {
                val lastCached = bootstrap.cachedEntries.lastOrNull()
                // Entries after the last seeded one are written before isRecording is set, so
                // nothing falls between the replay and the live writes. Example: seeded [K, a, v,
                // v], cache now [K, a, v, v, a, v]; the last seeded entry is at index 3, so [a, v]
                // are written. If that entry was trimmed or a new key frame cleared the cache,
                // indexOfLast gives -1 and the whole cache is written.
                val lateEntries = recordCache.drop(recordCache.indexOfLast { it === lastCached } + 1)
                lateEntries.forEach { entry -> writeRecordEntry(bootstrap.ownerId, entry) }
                // The cache is emptied since its entries are now in the file.
                recordCache.clear()
                isRecording = true
                recordPath = bootstrap.filePath
                recordOwnerId = bootstrap.ownerId
                false
            }
        }
        if (invalidatedDuringStart) {
            logger.w(
                TAG,
                "cloud.record.start.invalidated id=$virtualDeviceId owner=${bootstrap.ownerId} parser=$parserId"
            )
            // Errors from the close are ignored; the start fails either way.
            runCatching { closeVideoRecorder(bootstrap.ownerId) }
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.StartRecording))
        }
        MediaAssetOpResult.Success(bootstrap.filePath)
    }

    /**
     * Closes the native recorder for the recording's owner and returns its path. The flags are
     * cleared under recordLock first, so live callbacks stop writing before closeVideoRecorder
     * runs.
     */
    override suspend fun stopRecording(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        val (ownerId, filePath) = synchronized(recordLock) {
            if (!isRecording) {
                val cachedPath = recordPath
                if (cachedPath.isNullOrBlank()) {
                    return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.RecordingNotStarted)
                }
                return@withContext MediaAssetOpResult.Success(cachedPath)
            }
            // The owner recorded at start, or the current parserId when that was blank.
            val currentOwnerId = recordOwnerId.ifBlank { parserId }
            isRecording = false
            val currentPath = recordPath
            recordPath = null
            recordOwnerId = ""
            currentOwnerId to currentPath
        }
        // A blank owner has no recorder to close, but a known path is still returned.
        if (ownerId.isBlank()) {
            if (!filePath.isNullOrBlank()) {
                return@withContext MediaAssetOpResult.Success(filePath)
            }
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.StopRecording))
        }
        // A throw from the native close is logged and treated as -1. That fails the call even
        // though the flags are already cleared.
        val stopped = runCatching { closeVideoRecorder(ownerId) }
            .getOrElse { error ->
                logger.w(TAG, "cloud.record.close failed id=$virtualDeviceId owner=$ownerId", error)
                -1
            }
        if (stopped < 0 || filePath.isNullOrBlank()) {
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.StopRecording))
        }
        MediaAssetOpResult.Success(filePath)
    }

    /**
     * Retires the current run. Under lifecycleLock it bumps the token, drops callback and
     * renderTarget, detaches the worker references and removes pending main-thread messages; then
     * it wakes waiters and clears queues, audio, snapshot and record state. Joining workers,
     * closing the recorder and releasing native state are handed to a cleanup thread, so stop()
     * does not wait for them.
     */
    override fun stop() {
        val stoppingParserId: String
        val stoppingConnection: HttpURLConnection?
        val stoppingDownloadThread: Thread?
        val stoppingDecodeThread: Thread?
        val stoppingAudioThread: Thread?
        val stoppingRecordOwnerId: String
        synchronized(lifecycleLock) {
            // After this increment isActive is false for every earlier token, so workers and
            // posted callbacks of the old run stop acting.
            runToken.incrementAndGet()
            stoppingParserId = parserId
            stoppingConnection = currentConnection
            stoppingDownloadThread = downloadThread
            stoppingDecodeThread = decodeThread
            stoppingAudioThread = audioPlayThread
            stoppingRecordOwnerId = recordOwnerId
            running.set(false)
            renderTarget = null
            callback = null
            currentConnection = null
            downloadThread = null
            decodeThread = null
            audioPlayThread = null
            // Removes the pending first-frame timeout and the run's undelivered callbacks.
            mainHandler.removeCallbacksAndMessages(null)
        }
        logger.d(
            TAG,
            "cloud.play.stop id=$virtualDeviceId parser=$stoppingParserId downloadThread=${stoppingDownloadThread != null} " +
                "decodeThread=${stoppingDecodeThread != null} audioThread=${stoppingAudioThread != null}"
        )

        // Wakes the download, decode and audio threads so they notice the new token at once
        // instead of after a 200 ms timed wait.
        synchronized(pauseLock) { pauseLock.notifyAll() }
        synchronized(decodeLock) {
            frameQueue.clear()
            decodeLock.notifyAll()
        }
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        synchronized(audioPlayThreadLock) {
            if (stoppingAudioThread === null || stoppingAudioThread === Thread.currentThread() || !stoppingAudioThread.isAlive) {
                audioPlayThread = null
            }
        }
        stopAudioPlaybackOnly()
        sources = emptyList()
        virtualDeviceId = ""
        // Blanking parserId makes the native wrappers and decodeCloudStreamData refuse calls from
        // threads that are still finishing.
        parserId = ""
        downloadCompleted = false
        playbackPaused = false
        firstFrameDispatched = false
        decoderInited = false
        decodedOnce = false
        clearLastSnapshot()
        // Record state is cleared at once. The recorder itself is closed later by the cleanup
        // thread, after the workers have been joined, using the owner captured above.
        clearRecordStateForStop()
        resetProgressClock()
        // Cleanup order: disconnecting unblocks a read in the download thread, the workers are
        // joined, and then the recorder is closed and the parser, decoder and lease are released.
        // This way native state goes away after the workers have had a chance to exit.
        scheduleStopCleanup(
            name = "cloud-stop-${stoppingParserId.ifBlank { "unknown" }}"
        ) {
            runCatching { stoppingConnection?.disconnect() }
            waitForWorkerThreadsToExit(
                stoppingDownloadThread,
                stoppingDecodeThread,
                stoppingAudioThread
            )
            finishRecordingSilently(stoppingRecordOwnerId.ifBlank { stoppingParserId })
            releaseNativePlayback(parserId = stoppingParserId)
        }
    }

    /**
     * Parser callback for one compressed video frame. It picks a codec hint and offers the frame
     * to the record cache, writing it at once when recording. It then queues the frame for the
     * decode thread, blocking while the queue is full.
     */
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
        paramArr: IntArray?
    ) {
        if (!running.get() || devid != parserId) return
        // length is clamped to the array size, and a shorter length copies the prefix. Example:
        // length 900 with a 1024-byte array keeps 900 bytes; a zero or negative length drops the
        // frame.
        val payloadLength = length.coerceIn(0, data.size)
        if (payloadLength <= 0) return
        val payload = if (payloadLength == data.size) data else data.copyOf(payloadLength)
        // frameType 1 marks a key frame; other values are treated as non-key.
        val isKeyFrame = frameType == 1
        val structuredVideoType = resolveVideoTypeFromParam(paramArr)
        val sourceVideoType = resolveVideoTypeFromSource(currentSourceIndex)
        val nalDetectedVideoType = if (isKeyFrame) guessVideoTypeFromNal(payload) else null
        // Codec hint order: the codec parameter in paramArr, then the source url extension, then a
        // NAL scan, which is run on key frames alone.
        val detectedVideoType = structuredVideoType ?: sourceVideoType ?: nalDetectedVideoType
        if (isKeyFrame && (structuredVideoType != null || sourceVideoType != null || nalDetectedVideoType != null)) {
            logger.d(
                TAG,
                "cloud.video.type.detect id=$virtualDeviceId source=$currentSourceIndex " +
                    "param=${videoTypeName(structuredVideoType)} sourceHint=${videoTypeName(sourceVideoType)} " +
                    "nal=${videoTypeName(nalDetectedVideoType)} final=${videoTypeName(detectedVideoType)}"
            )
        }
        if (detectedVideoType != null && isSupportedVideoType(detectedVideoType)) {
            streamVideoType = detectedVideoType
            // The decoder's codec follows the stream until the decoder is initialised or has
            // decoded a frame, so it is not switched under a working decoder.
            if (!decoderInited && !decodedOnce) {
                decoderType = detectedVideoType
            }
        }
        // The entry's timestamp is normalised and cached under recordLock; the native write
        // happens after the lock is released.
        val recordWrite = synchronized(recordLock) {
            val entry = appendRecordEntryLocked(
                CloudRecordEntry.Video(
                    payload,
                    width,
                    height,
                    isKeyFrame,
                    detectedVideoType
                        ?.takeIf { isSupportedVideoType(it) }
                        ?: streamVideoType
                            .takeIf { isSupportedVideoType(it) },
                    currentSourceIndex,
                    timestamp,
                    0L,
                    0L
                )
            )
            val ownerId = recordOwnerId.ifBlank { parserId }
            if (entry != null && isRecording && ownerId.isNotBlank()) {
                CloudRecordWrite(ownerId, entry)
            } else {
                null
            }
        }
        if (recordWrite != null) {
            writeRecordEntry(recordWrite.ownerId, recordWrite.entry)
        }

        // Backpressure with hysteresis: at 540 queued frames the callback thread waits in 20 ms
        // slices until the decode thread brings the queue down to 480, or the run stops. Example:
        // with 540 queued, it resumes once 60 frames have been taken.
        synchronized(decodeLock) {
            if (frameQueue.size >= VIDEO_FRAME_QUEUE_MAX) {
                while (running.get() && frameQueue.size > VIDEO_FRAME_QUEUE_RESUME) {
                    try {
                        decodeLock.wait(20)
                    } catch (_: InterruptedException) {
                        // An interrupt abandons this frame.
                        return
                    }
                }
            }
            // A frame that arrives after stop() is not queued.
            if (!running.get()) return
            val sequence = enqueuedFrameSequence.incrementAndGet()
            frameQueue.addLast(
                CloudCompressedVideoFrame(
                    sourceIndex = currentSourceIndex,
                    data = payload,
                    width = width,
                    height = height,
                    isKeyFrame = isKeyFrame,
                    frameNum = sequence,
                    timestamp = timestamp,
                    durationMs = sources.getOrNull(currentSourceIndex)?.durationMs?.takeIf { it > 0L } ?: videoDuration
                )
            )
            decodeLock.notifyAll()
        }
    }

    /**
     * Parser callback for one audio frame. PCM is queued for playback and cached for recording as
     * it is. Other codecs are first decoded to PCM through the native decoder, and a failed decode
     * drops the frame.
     */
    override fun handleAudioData(
        devid: String,
        data: ByteArray,
        length: Int,
        frameType: Int,
        timestamp: Long
    ) {
        // Audio arriving while paused, or before the first frame shown from a start position, is
        // neither played nor recorded.
        if (!running.get() || devid != parserId || playbackPaused) return
        if (startPositionMs > 0L && !firstFrameDispatched) return
        if (data.isEmpty()) return
        // The length argument is read as a sample-rate index through PpcsAudioSampleRate, not as a
        // byte count; the whole data array is the payload. When the index is unknown, the last
        // rate is kept, or 8000 if there is none.
        val captureSampleRate = PpcsAudioSampleRate.fromCallbackIndex(length) ?: sampleRate.takeIf { it > 0 } ?: 8000
        sampleRate = captureSampleRate
        // normalizeOrLegacyDefault maps the frame type to a known audio type, which is stored as
        // the stream type for later recordings.
        val encodedAudioType = PpcsAudioType.normalizeOrLegacyDefault(frameType)
        streamAudioType = encodedAudioType
        // Decoder audio type for the normalized stream audio type.
        val recordAudioType = when (encodedAudioType) {
            PpcsAudioType.G711A -> LuMediaDecoder.LuAudioType_G711A
            PpcsAudioType.AAC -> LuMediaDecoder.LuAudioType_AAC
            PpcsAudioType.G711U -> LuMediaDecoder.LuAudioType_G711U
            else -> LuMediaDecoder.LuAudioType_PCM
        }
        // Copied so the queued and cached data does not share the caller's array.
        val rawAudio = data.copyOf()
        // PCM skips native decoding, and its duration hint counts two bytes per sample.
        if (encodedAudioType == PpcsAudioType.PCM) {
            if (listeningEnabled) {
                enqueuePcmAudio(rawAudio)
            }
            val recordWrite = synchronized(recordLock) {
                val entry = appendRecordEntryLocked(
                    CloudRecordEntry.Audio(
                        data = rawAudio,
                        sourceIndex = currentSourceIndex,
                        rawTimestamp = timestamp,
                        durationUsHint = estimateAudioDurationUs(
                            encodedAudioType = encodedAudioType,
                            sampleRate = captureSampleRate,
                            byteCount = rawAudio.size
                        ),
                        timestampUs = 0L
                    )
                )
                val ownerId = recordOwnerId.ifBlank { parserId }
                if (entry != null && isRecording && ownerId.isNotBlank()) {
                    CloudRecordWrite(ownerId, entry)
                } else {
                    null
                }
            }
            if (recordWrite != null) {
                writeRecordEntry(recordWrite.ownerId, recordWrite.entry)
            }
            return
        }
        // G711 and AAC go through decodeToPcm. A null result, from a refused or empty decode,
        // drops the frame for both playback and recording.
        val decodedAudio = decodeToPcm(rawAudio, recordAudioType, captureSampleRate) ?: return
        if (listeningEnabled) {
            enqueuePcmAudio(decodedAudio)
        }
        val recordWrite = synchronized(recordLock) {
            val entry = appendRecordEntryLocked(
                CloudRecordEntry.Audio(
                    data = if (encodedAudioType == PpcsAudioType.AAC) decodedAudio else rawAudio,
                    sourceIndex = currentSourceIndex,
                    rawTimestamp = timestamp,
                    durationUsHint = estimateAudioDurationUs(
                        encodedAudioType = encodedAudioType,
                        sampleRate = captureSampleRate,
                        byteCount = if (encodedAudioType == PpcsAudioType.AAC) decodedAudio.size else rawAudio.size
                    ),
                    timestampUs = 0L
                )
            )
            val ownerId = recordOwnerId.ifBlank { parserId }
            if (entry != null && isRecording && ownerId.isNotBlank()) {
                CloudRecordWrite(ownerId, entry)
            } else {
                null
            }
        }
        if (recordWrite != null) {
            writeRecordEntry(recordWrite.ownerId, recordWrite.entry)
        }
    }

    /**
     * Parser command and download-data callbacks are ignored by this player.
     */
    override fun handleCmdData(devid: String, json: ByteArray) = Unit

    override fun handleDownloadData(
        devid: String,
        data: ByteArray,
        length: Int,
        pakNum: Int,
        userid: Int
    ) = Unit

    /**
     * Creates the thread that walks the source list in order, reading or downloading each source
     * and feeding its bytes to the parser, with retries per source. It sets downloadCompleted when
     * the list is done. Failures that escape the per-source handling end the run with
     * PlaybackTimeout.
     */
    private fun startDownloadThread(startToken: Long) {
        val ownerId = parserId
        downloadThread = Thread {
            // Clears leftover parser data for this owner before the first source.
            runCatching { clearParserCache(ownerId) }
            // Works on a snapshot of sources, so stop() replacing the list does not change the
            // loop.
            val sourceSnapshot = sources
            try {
                var anySourceDecoded = false
                for ((index, source) in sourceSnapshot.withIndex()) {
                    // The token is checked before and after the pause wait, so a stop during the
                    // pause ends the thread.
                    if (!isActive(startToken)) return@Thread
                    waitIfPaused(startToken)
                    if (!isActive(startToken)) return@Thread
                    // A source of known length that ends before the start position is not fetched;
                    // the last always is, so a seek to the very end decodes frames and ends.
                    if (index < sourceSnapshot.lastIndex && source.durationMs > 0L && durationBefore(index + 1) <= startPositionMs) continue
                    // Set before feeding, so parser callbacks for this source tag their frames
                    // with its index.
                    currentSourceIndex = index
                    // A source about to be fed gets fresh raw-timestamp inference and a fresh
                    // pacing reference.
                    resetSourceTiming()
                    val sourceDecoded = downloadSource(
                        startToken = startToken,
                        source = source,
                        index = index,
                        expectedParserId = ownerId
                    )
                    // A source that fed no bytes does not end playback; the loop goes on to the
                    // next one.
                    anySourceDecoded = anySourceDecoded || sourceDecoded
                    // A stop, or a parser change while the source was downloading, ends the thread
                    // without setting completion.
                    if (!isActive(startToken) || ownerId != parserId) return@Thread
                    // Parser data left over from this source is cleared before the next source
                    // starts.
                    runCatching { clearParserCache(ownerId) }
                }
                if (!anySourceDecoded && isActive(startToken)) {
                    logger.w(
                        TAG,
                        "cloud.download.noSourceDecoded id=$virtualDeviceId sources=${sources.size}"
                    )
                }
                // Tells the decode thread that once its queue drains, playback has ended. A stopped
                // run's thread leaves the flag, which the next run has reset, alone.
                if (isActive(startToken)) downloadCompleted = true
                // Wakes the decode thread so it sees the flag without waiting out its 200 ms timed
                // wait.
                synchronized(decodeLock) { decodeLock.notifyAll() }
            } catch (error: Throwable) {
                if (isActive(startToken)) {
                    logger.w(TAG, "cloud playback download failed id=$virtualDeviceId source=$currentSourceIndex", error)
                    dispatchErrorAndStop(CloudPlaybackFailureReason.PlaybackTimeout)
                }
            } finally {
                // Drops a connection left open by a failure path.
                currentConnection?.disconnect()
                currentConnection = null
            }
        }
        downloadThread?.name = "cloud-play-download-$virtualDeviceId"
        downloadThread?.start()
    }

    /**
     * Tries a source up to MAX_SOURCE_DOWNLOAD_ATTEMPTS times and reports whether any bytes
     * reached the parser. A failure is retried when it is retryable, no bytes of that attempt were
     * fed, attempts remain and the run is active. Otherwise the source is skipped and false is
     * returned.
     */
    private fun downloadSource(
        startToken: Long,
        source: CloudEncryptedPlaybackSource,
        index: Int,
        expectedParserId: String
    ): Boolean {
        var attempt = 1
        while (isActive(startToken) && attempt <= MAX_SOURCE_DOWNLOAD_ATTEMPTS) {
            try {
                val decodedBytes = downloadSourceOnce(
                    startToken = startToken,
                    source = source,
                    index = index,
                    attempt = attempt,
                    expectedParserId = expectedParserId
                )
                // True when at least one byte was fed to the parser; it says nothing about whether
                // frames came out.
                return decodedBytes > 0L
            } catch (failure: CloudDownloadException) {
                // A partly fed source is not retried. A retry restarts the stream from its first
                // byte, so bytes already passed to the parser would be fed again.
                val shouldRetry = failure.retryable &&
                    failure.decodedBytes == 0L &&
                    attempt < MAX_SOURCE_DOWNLOAD_ATTEMPTS &&
                    isActive(startToken)
                logger.w(
                    TAG,
                    "cloud.download.failure id=$virtualDeviceId source=$index attempt=$attempt/$MAX_SOURCE_DOWNLOAD_ATTEMPTS " +
                        "retry=$shouldRetry decoded=${failure.decodedBytes} endpoint=${safeEndpoint(source)} " +
                        "reason=" + failure.summary(),
                    failure.throwableForLog()
                )
                if (!shouldRetry) {
                    logger.w(
                        TAG,
                        "cloud.download.skip id=$virtualDeviceId source=$index decoded=${failure.decodedBytes} endpoint=${safeEndpoint(source)}"
                    )
                    return false
                }
                // Example: failures on attempts 1, 2 and 3 sleep 450, 900 and 1350 ms before the
                // next try; attempt 4 is the last.
                sleepBeforeDownloadRetry(startToken, attempt)
                attempt += 1
            }
        }
        return false
    }

    /**
     * Feeds one source to the parser in a single pass and returns the bytes fed. On failure it
     * throws CloudDownloadException carrying a retryable flag and the byte count. A local file
     * takes precedence over the url, and local failures are not retryable.
     */
    private fun downloadSourceOnce(
        startToken: Long,
        source: CloudEncryptedPlaybackSource,
        index: Int,
        attempt: Int,
        expectedParserId: String
    ): Long {
        val localFilePath = source.localFilePath?.trim().orEmpty()
        if (localFilePath.isNotBlank()) {
            val file = File(localFilePath)
            // A missing, non-regular or empty file is rejected before opening.
            if (!file.exists() || !file.isFile || file.length() <= 0L) {
                throw CloudDownloadException(
                    responseMessage = "local file unavailable",
                    retryable = false,
                    decodedBytes = 0L
                )
            }
            if (isDebugBuild) {
                logger.d(
                    TAG,
                    "cloud.download.start id=$virtualDeviceId source=$index attempt=$attempt endpoint=${safeEndpoint(source)}"
                )
            }
            var decodedBytes = 0L
            try {
                FileInputStream(file).use { input ->
                    decodedBytes = decodeCloudStreamInput(
                        startToken = startToken,
                        input = input,
                        index = index,
                        expectedParserId = expectedParserId
                    )
                }
            } catch (error: Throwable) {
                // Errors while reading a local file, including parser errors, carry the bytes fed
                // so far and are not retried.
                throw CloudDownloadException(
                    responseMessage = error.message ?: error.javaClass.simpleName,
                    retryable = false,
                    decodedBytes = decodedBytes,
                    cause = error
                )
            }
            if (isDebugBuild) {
                logger.d(
                    TAG,
                    "cloud.download.complete id=$virtualDeviceId source=$index attempt=$attempt bytes=$decodedBytes"
                )
            }
            return decodedBytes
        }
        val rawUrl = source.url?.trim().orEmpty()
        if (rawUrl.isBlank()) {
            throw CloudDownloadException(
                responseMessage = "missing cloud source",
                retryable = false,
                decodedBytes = 0L
            )
        }
        // Connect and read timeouts are 15 s each. A read that stalls longer throws
        // SocketTimeoutException, which is treated as retryable.
        val connection = (URL(rawUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
            doInput = true
            useCaches = false
            // Identity encoding asks for the body as stored, not in a compressed transfer form.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Connection", "close")
        }
        // Published so stop() can disconnect it from another thread, which makes a blocked read
        // fail.
        currentConnection = connection
        var decodedBytes = 0L
        try {
            if (isDebugBuild) {
                logger.d(
                    TAG,
                    "cloud.download.start id=$virtualDeviceId source=$index attempt=$attempt endpoint=${safeEndpoint(source)}"
                )
            }
            connection.connect()
            // responseCode performs the request if connect() has not. The message and length are
            // read defensively, for logging.
            val statusCode = connection.responseCode
            val responseMessage = runCatching { connection.responseMessage }.getOrNull()
            val contentLength = runCatching { connection.contentLengthLong }.getOrDefault(-1L)
            if (isDebugBuild) {
                logger.d(
                    TAG,
                    "cloud.download.response id=$virtualDeviceId source=$index attempt=$attempt " +
                        "code=$statusCode message=${responseMessage.orEmpty()} length=$contentLength " +
                        "endpoint=${safeEndpoint(source)}"
                )
            }
            // Any 2xx, including 206 partial content, is read as the stream. Other codes raise a
            // failure with a short snippet of the error body.
            val stream = if (statusCode in 200..299 || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                connection.inputStream
            } else {
                val errorSnippet = readErrorSnippet(connection.errorStream)
                throw CloudDownloadException(
                    statusCode = statusCode,
                    responseMessage = responseMessage,
                    errorSnippet = errorSnippet,
                    retryable = isRetryableHttpCode(statusCode),
                    decodedBytes = 0L
                )
            }
            decodedBytes = stream.use { input ->
                decodeCloudStreamInput(
                    startToken = startToken,
                    input = input,
                    index = index,
                    expectedParserId = expectedParserId
                )
            }
            if (isDebugBuild) {
                logger.d(
                    TAG,
                    "cloud.download.complete id=$virtualDeviceId source=$index attempt=$attempt bytes=$decodedBytes"
                )
            }
        } catch (failure: CloudDownloadException) {
            // Failures already classified pass through unchanged, so their status and retry flag
            // survive.
            throw failure
        } catch (error: Throwable) {
            // Anything else is wrapped, and an IOException, such as a timeout or a disconnect from
            // stop(), is retryable. decodedBytes is still 0 here, because it is assigned only
            // after the stream has been read to its end.
            val retryable = isRetryableTransportFailure(error)
            throw CloudDownloadException(
                responseMessage = error.message ?: error.javaClass.simpleName,
                retryable = retryable,
                decodedBytes = decodedBytes,
                cause = error
            )
        } finally {
            // Drops the connection, and clears the shared reference if it still points at this
            // connection.
            connection.disconnect()
            if (currentConnection === connection) {
                currentConnection = null
            }
        }
        return decodedBytes
    }

    /**
     * Reads the stream in 2 KB chunks and feeds them to the parser until end of stream, a stop or
     * a parser change, returning the bytes fed. Read errors become CloudDownloadException with the
     * count so far. Parser errors are logged and rethrown unchanged.
     */
    private fun decodeCloudStreamInput(
        startToken: Long,
        input: InputStream,
        index: Int,
        expectedParserId: String
    ): Long {
        val buffer = ByteArray(BUFFER_SIZE)
        var totalBytes = 0L
        while (isActive(startToken)) {
            waitIfPaused(startToken)
            if (!isActive(startToken)) break
            val read = try {
                input.read(buffer)
            } catch (error: IOException) {
                throw CloudDownloadException(
                    responseMessage = error.message ?: error.javaClass.simpleName,
                    retryable = isRetryableTransportFailure(error),
                    decodedBytes = totalBytes,
                    cause = error
                )
            }
            // Checked after the blocking read: a stop or parser change during the read drops the
            // chunk just read.
            if (!isActive(startToken) || expectedParserId != parserId) break
            if (read < 0) break
            // A zero-byte read feeds nothing and the loop tries again.
            if (read == 0) continue
            // A fresh array per chunk, because buffer is reused by the next read.
            val chunk = buffer.copyOf(read)
            try {
                decodeCloudStreamData(expectedParserId, chunk)
            } catch (error: Throwable) {
                logger.w(
                    TAG,
                    "decodeCSStreamData failed id=$virtualDeviceId source=$index size=${chunk.size}",
                    error
                )
                throw error
            }
            // Counted after the parser has accepted the chunk.
            totalBytes += read
        }
        return totalBytes
    }

    /**
     * Blocks the download thread while paused, using 200 ms timed waits so a stop is noticed even
     * without a notify. Interrupts do not end the wait.
     */
    private fun waitIfPaused(startToken: Long) {
        synchronized(pauseLock) {
            while (isActive(startToken) && playbackPaused) {
                try {
                    pauseLock.wait(200)
                } catch (_: InterruptedException) {
                    // Keep waiting unless playback has been stopped.
                }
            }
        }
    }

    /**
     * Linear backoff: 450 ms times the previous attempt number, capped at 2000 ms. It sleeps in
     * slices of up to 100 ms so a stop cuts the wait short, and an interrupt ends it.
     */
    private fun sleepBeforeDownloadRetry(startToken: Long, previousAttempt: Int) {
        val delayMs = (SOURCE_DOWNLOAD_RETRY_BASE_DELAY_MS * previousAttempt)
            .coerceAtMost(SOURCE_DOWNLOAD_RETRY_MAX_DELAY_MS)
        val deadlineMs = SystemClock.elapsedRealtime() + delayMs
        while (isActive(startToken) && SystemClock.elapsedRealtime() < deadlineMs) {
            val remaining = deadlineMs - SystemClock.elapsedRealtime()
            if (remaining <= 0L) return
            try {
                Thread.sleep(remaining.coerceAtMost(100L))
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /**
     * SocketTimeoutException is itself an IOException, so any I/O failure counts as retryable and
     * other throwables do not.
     */
    private fun isRetryableTransportFailure(error: Throwable): Boolean {
        return error is IOException || error is SocketTimeoutException
    }

    /**
     * Reads one chunk of up to 512 bytes from the error body and decodes it as UTF-8. It reduces
     * XML error bodies to code and message, collapses whitespace and trims the result to 512
     * characters. An empty body or a read failure gives null.
     */
    private fun readErrorSnippet(stream: InputStream?): String? {
        if (stream == null) return null
        return runCatching {
            stream.use { input ->
                val buffer = ByteArray(ERROR_SNIPPET_MAX_BYTES)
                val read = input.read(buffer)
                if (read <= 0) {
                    null
                } else {
                    String(buffer, 0, read, Charsets.UTF_8)
                        .compactErrorSnippet()
                        .replace(Regex("\\s+"), " ")
                        .take(ERROR_SNIPPET_MAX_BYTES)
                }
            }
        }.getOrNull()
    }

    /**
     * Example: a body containing <Code>AccessDenied</Code> and <Message>Denied</Message> becomes
     * "AccessDenied: Denied". A Code without a Message gives the code alone, and with no Code the
     * whole text is kept.
     */
    private fun String.compactErrorSnippet(): String {
        val code = this.extractXmlTag("Code")
        val message = this.extractXmlTag("Message")
        return if (code != null && message != null) {
            "$code: $message"
        } else {
            code ?: this
        }
    }

    /**
     * Returns the text between the first <tag> and the following </tag>; the +2 skips the two
     * angle brackets. Example: tag Code in "<Code>X</Code>" gives valueStart 6 and returns X.
     * Empty or blank content gives null.
     */
    private fun String.extractXmlTag(tag: String): String? {
        val start = indexOf("<$tag>")
        if (start < 0) return null
        val valueStart = start + tag.length + 2
        val end = indexOf("</$tag>", valueStart)
        if (end <= valueStart) return null
        return substring(valueStart, end).takeIf { it.isNotBlank() }
    }

    /**
     * Describes a source for logs: the local file name, or the url's host and path without scheme
     * or query string. A url that cannot be parsed gives "unknown".
     */
    private fun safeEndpoint(source: CloudEncryptedPlaybackSource): String {
        val localFilePath = source.localFilePath?.trim()
        if (!localFilePath.isNullOrBlank()) {
            return runCatching { "local:${File(localFilePath).name}" }.getOrDefault("local")
        }
        val rawUrl = source.url?.trim().orEmpty()
        return runCatching {
            val url = URL(rawUrl)
            "${url.host}${url.path}"
        }.getOrDefault("unknown")
    }

    /**
     * Creates the thread that takes frames from frameQueue and waits for a key frame after a
     * source change or a gap. It decodes frames, skips those before startPositionMs, paces against
     * stream time, renders, and posts first-frame and progress callbacks. It also detects the end
     * of playback once the download is done and the queue is empty.
     */
    private fun startDecodeThread(startToken: Long) {
        val ownerId = parserId
        decodeThread = Thread {
            // Out-arrays for getYuvBuffer: width is read from yuvSize[0] and height from
            // rotate[0].
            val yuvSize = IntArray(1)
            val rotate = IntArray(1)
            // True until a key frame decodes. Non-key frames are skipped while it is set, because
            // they cannot be decoded without their reference frames.
            var missingKeyFrame = true
            var lastSourceIndex = -1
            var lastFrameSequence = -1L
            // Reused across frames and reallocated when the decoder's output size changes.
            var yuvBuffer = ByteArray(0)
            var progressReported = false
            while (isActive(startToken)) {
                val frame = synchronized(decodeLock) {
                    while (isActive(startToken) && (frameQueue.isEmpty() || playbackPaused)) {
                        // An empty queue after the download finished ends the run. If any frame
                        // was shown, or frames were decoded but all before the start position,
                        // this is a normal end; otherwise it is reported as
                        // PlaybackTimeout. The break only leaves this wait, and the null result
                        // below then ends the outer loop through progressReported.
                        if (downloadCompleted && frameQueue.isEmpty()) {
                            if (firstFrameDispatched || startPositionMs > 0L && decodedOnce) {
                                dispatchEndedAndStop(startToken)
                            } else {
                                dispatchErrorAndStop(CloudPlaybackFailureReason.PlaybackTimeout)
                            }
                            progressReported = true
                            break
                        }
                        try {
                            decodeLock.wait(200)
                        } catch (_: InterruptedException) {
                            // Interrupts are ignored; the loop re-checks the run token.
                        }
                    }
                    // A frame is taken when the run is active, the queue is non-empty and playback
                    // is not paused. Removing one notifies a handleVideoData call that is waiting
                    // for room.
                    if (!isActive(startToken) || frameQueue.isEmpty() || playbackPaused) null else frameQueue.removeFirst().also {
                        decodeLock.notifyAll()
                    }
                } ?: if (progressReported) break else continue

                // A new source resets key-frame waiting, the failure-log flag and the monotonic
                // position clock.
                if (frame.sourceIndex != lastSourceIndex) {
                    keyframeDecodeFailureLogged = false
                    resetProgressClock()
                    lastSourceIndex = frame.sourceIndex
                    missingKeyFrame = true
                    lastFrameSequence = -1L
                }
                // A sequence jump of more than one means frames were lost between enqueue and
                // here, so decoding waits for a key frame again.
                if (lastFrameSequence >= 0 && frame.frameNum - lastFrameSequence > 1L) {
                    missingKeyFrame = true
                }
                lastFrameSequence = frame.frameNum
                if (missingKeyFrame && !frame.isKeyFrame) continue

                val source = sources.getOrNull(frame.sourceIndex)
                // Converts the raw frame timestamp to a position within its source, in ms.
                val sourcePositionMs = normalizeSourcePositionMs(
                    rawTimestamp = frame.timestamp,
                    source = source,
                    fallbackDurationMs = frame.durationMs
                )
                // A frame whose decode outlasted a stop does not count for the next run.
                if (decodeVideoFrame(frame, ownerId) && isActive(startToken)) {
                    decodedOnce = true
                    // Makes the position non-decreasing within the source and clamps it to the
                    // source's duration.
                    val monotonicPositionMs = resolveMonotonicPlaybackPositionMs(
                        sourceIndex = frame.sourceIndex,
                        rawPositionMs = sourcePositionMs,
                        sourceDurationMs = frame.durationMs
                    )
                    // Frames before the start position are decoded, as later frames refer to them,
                    // but not shown.
                    if (durationBefore(frame.sourceIndex) + monotonicPositionMs < startPositionMs) {
                        missingKeyFrame = false
                        continue
                    }
                    // Wall-clock style timestamp for onPlaybackDisplayTimestamp, or -1 when none
                    // can be derived.
                    val displayTimestampMs = resolveDisplayTimestampMs(
                        rawTimestamp = frame.timestamp,
                        source = source,
                        sourcePositionMs = monotonicPositionMs
                    )

                    // A size of 0 means no decoded picture is available, or the run stopped; the
                    // frame is then treated as failed below.
                    val decodedSize = runCatching { getYuvBufferSize(ownerId) }.getOrDefault(0)
                    if (decodedSize > 0) {
                        if (yuvBuffer.size != decodedSize) {
                            yuvBuffer = ByteArray(decodedSize)
                        }
                        val converted = runCatching { getYuvBuffer(ownerId, yuvSize, rotate, yuvBuffer) }.getOrDefault(-1)
                        val width = yuvSize[0]
                        val height = rotate[0]
                        // A conversion failure or a non-positive size skips rendering, but the
                        // decoder chain stays valid, so missingKeyFrame is still cleared below.
                        if (converted >= 0 && width > 0 && height > 0) {
                            // Stored for snapshots and for the recording size before pacing and
                            // rendering.
                            cacheSnapshotFrame(yuvBuffer, width, height)
                            // Sleeps so frames are shown close to their stream spacing.
                            pacePlayback(monotonicPositionMs)
                            if (!firstFrameDispatched) {
                                logger.d(
                                    TAG,
                                    "cloud.render.firstFrame id=$virtualDeviceId token=$startToken source=${frame.sourceIndex} " +
                                        "size=${width}x$height positionMs=$monotonicPositionMs displayTs=$displayTimestampMs"
                                )
                            }
                            // Renders on this thread, under lifecycleLock, and drops the frame if
                            // the run has ended.
                            renderFrameIfActive(startToken, yuvBuffer, width, height)
                            // A stopped run's thread, still in the pacing sleep, must not mark the
                            // next run's first frame as shown.
                            if (!firstFrameDispatched && isActive(startToken)) {
                                firstFrameDispatched = true
                                postCallbackToMain(startToken) { it.onFirstFrame() }
                            }
                            dispatchProgress(
                                startToken = startToken,
                                sourceIndex = frame.sourceIndex,
                                sourcePositionMs = monotonicPositionMs,
                                displayTimestampMs = displayTimestampMs
                            )
                        }
                        missingKeyFrame = false
                        continue
                    }
                }
                // A failed decode, or a run that became inactive, makes the following frames wait
                // for a key frame.
                missingKeyFrame = true
            }
        }
        decodeThread?.name = "cloud-play-decode-$virtualDeviceId"
        decodeThread?.start()
    }

    /**
     * Records the requested codec, initialises the native decoder for the owner and stores the
     * outcome. initDecoder returns -1 when the run has stopped or the parser has changed.
     */
    private fun ensureDecoderInited(ownerId: String, type: Int): Boolean {
        decoderType = type
        decoderInited = initDecoder(ownerId, decoderType) >= 0
        return decoderInited
    }

    /**
     * Exceptions from the native decode count as -1.
     */
    private fun tryDecode(ownerId: String, frame: CloudCompressedVideoFrame): Int {
        return runCatching {
            decodeVideo(
                ownerId = ownerId,
                data = frame.data,
                width = frame.width,
                height = frame.height
            )
        }.getOrDefault(-1)
    }

    /**
     * Initialises the decoder with decoderType on first use, then decodes the frame. A negative
     * result returns false, and the first failing key frame of a source is logged.
     */
    private fun decodeVideoFrame(frame: CloudCompressedVideoFrame, expectedParserId: String): Boolean {
        if (!decoderInited && !ensureDecoderInited(expectedParserId, decoderType)) {
            return false
        }
        val decodeResult = tryDecode(expectedParserId, frame)
        if (decodeResult >= 0) {
            return true
        }
        if (frame.isKeyFrame && !keyframeDecodeFailureLogged) {
            keyframeDecodeFailureLogged = true
            logger.w(
                TAG,
                "cloud.video.decode.keyframe.failed id=$virtualDeviceId source=${frame.sourceIndex} " +
                    "codec=${videoTypeName(decoderType)} ret=$decodeResult " +
                    "bytes=${frame.data.size} size=${frame.width}x${frame.height}; keepDecoder=true"
            )
        }
        return false
    }

    /**
     * Sleeps for 90% of the amount by which stream time has advanced further than real time since
     * the last rendered frame. Example: previous frame at 1000 ms with real time 5000 ms, this one
     * at 1040 ms with real time 5010 ms: gap = 40 − 10 = 30, so it sleeps 27 ms. There is no sleep
     * for gaps of 150 ms or more, for positions that did not advance, or when there is no
     * reference yet.
     */
    private fun pacePlayback(positionMs: Long) {
        val nowMs = SystemClock.elapsedRealtime()
        val previousRealMs = playbackLastRenderElapsedMs
        val previousPositionMs = playbackLastRenderPositionMs
        if (previousRealMs >= 0 && previousPositionMs >= 0 && positionMs > previousPositionMs) {
            val gap = (positionMs - previousPositionMs) - (nowMs - previousRealMs)
            if (gap in 1 until MAX_FRAME_SLEEP_MS) {
                val sleep = (gap * 0.9f).toLong()
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep)
                    } catch (_: InterruptedException) {
                    }
                }
            }
        }
        // The reference is taken after the sleep, so the next gap is measured from the moment this
        // frame was shown.
        playbackLastRenderElapsedMs = SystemClock.elapsedRealtime()
        playbackLastRenderPositionMs = positionMs
    }

    /**
     * Posts the display timestamp for every rendered frame that has one, and overall progress at
     * most every 500 ms. Example: with two 60000 ms sources and a frame at 1500 ms in the second,
     * current = 60000 + 1500 = 61500 of 120000. When the total is unknown (0), no cap applies.
     */
    private fun dispatchProgress(
        startToken: Long,
        sourceIndex: Int,
        sourcePositionMs: Long,
        displayTimestampMs: Long
    ) {
        if (displayTimestampMs > 0L) {
            postCallbackToMain(startToken) { current -> current.onPlaybackDisplayTimestamp(displayTimestampMs) }
        }
        val now = SystemClock.elapsedRealtime()
        if (now - playbackLastProgressDispatchElapsedMs < 500L) return
        playbackLastProgressDispatchElapsedMs = now
        val beforeMs = durationBefore(sourceIndex)
        val totalMs = totalDurationMs()
        val currentMs = (beforeMs + sourcePositionMs).coerceAtMost(totalMs.takeIf { it > 0L } ?: Long.MAX_VALUE)
        postCallbackToMain(startToken) { it.onPlaybackProgress(currentMs, totalMs) }
    }

    /**
     * Clamps the raw position to the source duration and keeps it from decreasing within a source.
     * Example: an output of 5000 ms followed by a raw 4980 ms gives 5000 again. A new source index
     * starts fresh from its raw value.
     */
    private fun resolveMonotonicPlaybackPositionMs(
        sourceIndex: Int,
        rawPositionMs: Long,
        sourceDurationMs: Long
    ): Long {
        val duration = sourceDurationMs.coerceAtLeast(0L)
        var normalized = rawPositionMs.coerceAtLeast(0L)
        if (duration > 0L) {
            normalized = normalized.coerceAtMost(duration)
        }
        if (progressClockSourceIndex != sourceIndex) {
            progressClockSourceIndex = sourceIndex
            progressClockLastOutputPositionMs = normalized
            return normalized
        }

        val monotonic = normalized.coerceAtLeast(progressClockLastOutputPositionMs.coerceAtLeast(0L))
        progressClockLastOutputPositionMs = if (duration > 0L) {
            monotonic.coerceAtMost(duration)
        } else {
            monotonic
        }
        return progressClockLastOutputPositionMs
    }

    /**
     * Sum of the known durations of the sources before index; unknown durations count as 0.
     * Example: durations 30000, 0 and 45000 give 30000 for index 2.
     */
    private fun durationBefore(index: Int): Long {
        if (index <= 0) return 0L
        return sources.take(index).sumOf { it.durationMs.coerceAtLeast(0L) }
    }

    /**
     * Total of the known source durations; 0 when none is known.
     */
    private fun totalDurationMs(): Long {
        return sources.sumOf { it.durationMs.coerceAtLeast(0L) }
    }

    /**
     * Converts a raw frame timestamp into ms within the source, trying three ways in order. First,
     * an absolute timestamp inside the source's begin–end window, widened by 1500 ms on each side.
     * Second, a small value treated as relative to the source start. Third, an offset from the
     * first large raw value, using a divisor of 1 or 1000 inferred from the first frame delta.
     * Results are clamped to the source duration when it is known.
     */
    private fun normalizeSourcePositionMs(
        rawTimestamp: Long,
        source: CloudEncryptedPlaybackSource?,
        fallbackDurationMs: Long
    ): Long {
        val durationHint = source?.durationMs?.takeIf { it > 0L } ?: fallbackDurationMs
        val normalizedDuration = durationHint.coerceAtLeast(0L)
        val timestamp = rawTimestamp.coerceAtLeast(0L)
        // A zero or negative timestamp gives position 0.
        if (timestamp <= 0L) return 0L
        val beginMs = source?.timestampBeginSeconds?.takeIf { it > 0L }?.times(1000L)
        val endMs = source?.timestampEndSeconds?.takeIf { it > 0L }?.times(1000L)
        val absoluteMs = normalizeAbsoluteTimestampMs(timestamp)
        // Example: with timestampBeginSeconds B, a raw value of B + 12 in seconds normalises to (B
        // + 12) × 1000 ms, which is 12000 ms into the source.
        if (beginMs != null && absoluteMs > 0L) {
            val relativeMs = absoluteMs - beginMs
            val windowEndMs = when {
                endMs != null && endMs >= beginMs -> endMs
                else -> beginMs + normalizedDuration.coerceAtLeast(0L)
            }
            // With no end and no duration, the window collapses to its begin and any absolute
            // value is accepted.
            val withinSourceWindow = windowEndMs <= beginMs ||
                (absoluteMs <= windowEndMs + 1500L && absoluteMs >= beginMs - 1500L)
            if (withinSourceWindow) {
                return if (normalizedDuration > 0L) {
                    relativeMs.coerceIn(0L, normalizedDuration)
                } else {
                    relativeMs.coerceAtLeast(0L)
                }
            }
        }
        val normalizedRelativeMs = normalizeRelativeTimestampMs(
            rawTimestampMs = timestamp,
            durationMs = normalizedDuration
        )
        if (normalizedRelativeMs != null) {
            // Switching to relative timestamps drops any base taken earlier from a large raw
            // value, together with its divisor.
            if (sourceTimestampBaseRaw != 0L) {
                sourceTimestampBaseRaw = 0L
                sourceTimestampDivisor = 1L
                sourceTimestampDivisorLocked = false
                sourceLastRawTimestamp = -1L
            }
            return normalizedRelativeMs
        }
        // The first large raw value becomes the base and maps to 0.
        if (sourceTimestampBaseRaw <= 0L) {
            sourceTimestampBaseRaw = timestamp
            sourceTimestampDivisor = 1L
            sourceTimestampDivisorLocked = false
            sourceLastRawTimestamp = timestamp
            return 0L
        }
        val relative = (timestamp - sourceTimestampBaseRaw).coerceAtLeast(0L)
        // The divisor is chosen from the first non-zero delta and then fixed. Example: raw steps
        // of 40000 give 1000 (microseconds), while steps of 40 give 1.
        if (!sourceTimestampDivisorLocked) {
            val previous = sourceLastRawTimestamp
            if (abs(timestamp - previous) > 0L) {
                sourceTimestampDivisor = inferTimestampDivisorFromFrameDelta(
                    rawDelta = abs(timestamp - previous),
                    currentDivisor = sourceTimestampDivisor
                )
                sourceTimestampDivisorLocked = true
            }
        }
        sourceLastRawTimestamp = timestamp
        val positionMs = relative / sourceTimestampDivisor.coerceAtLeast(1L)
        return if (normalizedDuration > 0L) positionMs.coerceIn(0L, normalizedDuration) else positionMs
    }

    /**
     * Treats a raw value up to (duration + 1500) × 1000 as relative to the source start, and
     * returns null above that. While the divisor is unlocked, the first value decides: if it is
     * above duration + 1500 but within that bound once divided by 1000, it is read as
     * microseconds. Example: duration 60000 and first raw 2000000 give a bound of 61500; since
     * 2000000 > 61500 and 2000 ≤ 61500, the divisor is 1000 and the position is 2000 ms.
     */
    private fun normalizeRelativeTimestampMs(rawTimestampMs: Long, durationMs: Long): Long? {
        val maxDurationMs = durationMs.coerceAtLeast(0L)
        val relativeUpperBoundMs = (maxDurationMs.takeIf { it > 0L } ?: 0L) + 1500L
        if (rawTimestampMs > relativeUpperBoundMs * 1000L) return null
        if (!sourceTimestampDivisorLocked) {
            val previous = sourceLastRawTimestamp
            if (previous < 0L) {
                sourceLastRawTimestamp = rawTimestampMs
                val secondsAsMs = rawTimestampMs / 1000L
                val looksLikeMicroseconds = rawTimestampMs > relativeUpperBoundMs &&
                    (maxDurationMs <= 0L || secondsAsMs <= relativeUpperBoundMs)
                if (looksLikeMicroseconds) {
                    sourceTimestampDivisor = 1000L
                    sourceTimestampDivisorLocked = true
                    return if (maxDurationMs > 0L) {
                        secondsAsMs.coerceIn(0L, maxDurationMs)
                    } else {
                        secondsAsMs
                    }
                }
                // A first value that does not look like microseconds returns 0, and the next delta
                // picks the divisor.
                return 0L
            }
            if (abs(rawTimestampMs - previous) > 0L) {
                sourceTimestampDivisor = inferTimestampDivisorFromFrameDelta(
                    rawDelta = abs(rawTimestampMs - previous),
                    currentDivisor = sourceTimestampDivisor
                )
                sourceTimestampDivisorLocked = true
            }
        }
        sourceLastRawTimestamp = rawTimestampMs
        val positionMs = rawTimestampMs / sourceTimestampDivisor.coerceAtLeast(1L)
        return if (maxDurationMs > 0L) positionMs.coerceIn(0L, maxDurationMs) else positionMs
    }

    /**
     * Classifies a raw value by magnitude and converts it to ms. 10^14 and above is taken as
     * microseconds, 10^11 and above as milliseconds, and 10^8 and above as seconds. Smaller values
     * are not absolute and give -1. Example: 2 × 10^9 is read as seconds, which gives 2 × 10^12
     * ms.
     */
    private fun normalizeAbsoluteTimestampMs(rawTimestamp: Long): Long {
        return when {
            rawTimestamp >= 100_000_000_000_000L -> rawTimestamp / 1000L
            rawTimestamp >= 100_000_000_000L -> rawTimestamp
            rawTimestamp >= 100_000_000L -> rawTimestamp * 1000L
            else -> -1L
        }
    }

    /**
     * Uses the raw timestamp itself when it is absolute and either no begin is known or it lies
     * within the source window, widened by 1500 ms. Otherwise it gives begin plus the position.
     * Without a begin the result is -1, which dispatchProgress does not post.
     */
    private fun resolveDisplayTimestampMs(
        rawTimestamp: Long,
        source: CloudEncryptedPlaybackSource?,
        sourcePositionMs: Long
    ): Long {
        val beginMs = source?.timestampBeginSeconds?.takeIf { it > 0L }?.times(1000L)
        val endMs = source?.timestampEndSeconds?.takeIf { it > 0L }?.times(1000L)
        val absoluteRawMs = normalizeAbsoluteTimestampMs(rawTimestamp)
        if (absoluteRawMs > 0L) {
            if (beginMs == null) return absoluteRawMs
            val durationMs = source?.durationMs?.coerceAtLeast(0L) ?: 0L
            val windowEndMs = endMs?.takeIf { it >= beginMs } ?: durationMs.takeIf { it > 0L }?.let { beginMs + it }
            if (windowEndMs != null && absoluteRawMs <= windowEndMs + 1500L && absoluteRawMs >= beginMs - 1500L) {
                return absoluteRawMs
            }
        }
        return beginMs?.let { it + sourcePositionMs.coerceAtLeast(0L) } ?: -1L
    }

    /**
     * Also resets the pacing reference, so the first frame of the next source is not slept against
     * the previous source's position.
     */
    private fun resetSourceTiming() {
        sourceTimestampBaseRaw = -1L
        sourceTimestampDivisor = 1L
        sourceTimestampDivisorLocked = false
        sourceLastRawTimestamp = -1L
        playbackLastRenderElapsedMs = -1L
        playbackLastRenderPositionMs = -1L
    }

    private fun resetProgressClock() {
        progressClockSourceIndex = -1
        progressClockLastOutputPositionMs = -1L
    }

    /**
     * Starts the audio thread lazily on the first PCM, then queues the chunk. At 64 queued chunks
     * the oldest is dropped, so playback lags by at most 64 chunks.
     */
    private fun enqueuePcmAudio(pcm: ByteArray) {
        if (!listeningEnabled || pcm.isEmpty()) return
        startAudioPlayThreadIfNeeded()
        synchronized(audioLock) {
            if (audioQueue.size >= 64) {
                audioQueue.removeFirst()
            }
            audioQueue.addLast(pcm)
            audioLock.notifyAll()
        }
    }

    /**
     * Creates the AudioTrack and, if no thread is alive, the thread that drains audioQueue into
     * it. A live thread without a track gets a new track. Nothing starts when not running or not
     * listening, or when the track cannot be created.
     */
    private fun startAudioPlayThreadIfNeeded() {
        synchronized(audioPlayThreadLock) {
            if (!running.get() || !listeningEnabled) return
            if (audioPlayThread?.isAlive == true) {
                if (audioTrack == null) {
                    initAudioTrackIfNeeded()
                }
                return
            }
            initAudioTrackIfNeeded()
            if (!running.get() || !listeningEnabled || audioTrack == null) return
            Thread {
                try {
                    while (running.get()) {
                        val pcm = synchronized(audioLock) {
                            // Waits while the queue is empty, listening is off, playback is paused
                            // or there is no track, using 200 ms timeouts to re-check.
                            while (running.get() && (audioQueue.isEmpty() || !listeningEnabled || playbackPaused || audioTrack == null)) {
                                try {
                                    audioLock.wait(200)
                                } catch (_: InterruptedException) {
                                    // Interrupts are ignored; the loop re-checks the running flag.
                                }
                            }
                            // Ends the thread once stop() has cleared running.
                            if (!running.get()) {
                                return@Thread
                            }
                            if (audioQueue.isEmpty() || !listeningEnabled || playbackPaused) {
                                null
                            } else {
                                audioQueue.removeFirst()
                            }
                        } ?: continue
                        // Write errors are swallowed; the chunk is lost and the loop continues.
                        runCatching {
                            if (!listeningEnabled || playbackPaused) {
                                return@runCatching
                            }
                            // The write runs under audioTrackIoLock after re-checking the state,
                            // so stopAudioPlaybackOnly waits for a write in progress before it
                            // stops and releases the track.
                            synchronized(audioTrackIoLock) {
                                val current = audioTrack
                                if (current != null && running.get() && listeningEnabled && !playbackPaused) {
                                    current.write(pcm, 0, pcm.size)
                                }
                            }
                        }
                    }
                } finally {
                    // Clears the reference when it still points to this thread, so a newer audio
                    // thread is not forgotten.
                    synchronized(audioPlayThreadLock) {
                        if (audioPlayThread === Thread.currentThread()) {
                            audioPlayThread = null
                        }
                    }
                }
            }.apply {
                name = "cloud-play-audio-$virtualDeviceId"
                audioPlayThread = this
                start()
            }
        }
    }

    /**
     * Builds a mono 16-bit PCM track at the current sample rate, replacing a track built for
     * another rate. A non-positive minimum buffer size, which getMinBufferSize returns for
     * unsupported parameters, leaves audioTrack null. The buffer is twice the minimum, playback
     * starts at once, and a creation failure leaves the track null.
     */
    private fun initAudioTrackIfNeeded() {
        val rate = sampleRate.takeIf { it > 0 } ?: 8000
        if (audioTrack != null && audioTrackSampleRate != rate) {
            stopAudioPlaybackOnly()
        }
        if (audioTrack != null) return
        val minBufferSize = AudioTrack.getMinBufferSize(
            rate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBufferSize <= 0) return
        synchronized(audioTrackIoLock) {
            // Re-checked under the lock, so two callers do not both create a track.
            if (audioTrack != null) return
            audioTrackSampleRate = rate
            audioTrack = runCatching {
                AudioTrackCompat.createPlaybackTrack(
                    sampleRate = rate,
                    bufferSizeInBytes = minBufferSize * 2
                ).also { it.play() }
            }.getOrNull()
        }
    }

    /**
     * Clears pending PCM, then stops and releases the AudioTrack. The audio thread keeps running
     * and waits until a track is created again.
     */
    private fun stopAudioPlaybackOnly() {
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        synchronized(audioTrackIoLock) {
            val track = audioTrack
            audioTrack = null
            audioTrackSampleRate = 0
            runCatching { track?.stop() }
            runCatching { track?.release() }
        }
    }

    /**
     * Wakes the waiters after clearing, so they re-check their conditions.
     */
    private fun clearQueues() {
        synchronized(decodeLock) {
            frameQueue.clear()
            decodeLock.notifyAll()
        }
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
    }

    /**
     * Decodes G711 or AAC to PCM in the shared buffer and returns a trimmed copy. The buffer is
     * sized at 9× the input for AAC and 4× otherwise, at least 10 KB and at most 256 KB. Example:
     * a 500-byte AAC frame needs 4500, so 10240 is used; a 40000-byte one needs 360000, which is
     * capped at 262144. The result is null when the native call fails, returns nothing or refuses
     * because the run has stopped.
     */
    private fun decodeToPcm(input: ByteArray, audioType: Int, sampleRate: Int): ByteArray? {
        return synchronized(audioDecodeLock) {
            val minimumSize = if (audioType == LuMediaDecoder.LuAudioType_AAC) {
                (input.size * 9).coerceAtLeast(10 * 1024)
            } else {
                (input.size * 4).coerceAtLeast(10 * 1024)
            }.coerceAtMost(256 * 1024)
            if (audioDecodeBuf.size < minimumSize) {
                audioDecodeBuf = ByteArray(minimumSize)
            }
            val decodedSize = runCatching {
                decodeAudioFrame(parserId, input, audioType, sampleRate, audioDecodeBuf)
            }.getOrDefault(-1)
            if (decodedSize <= 0) {
                null
            } else {
                audioDecodeBuf.copyOf(decodedSize)
            }
        }
    }

    /**
     * Stores a copy, because the decode thread reuses its YUV buffer for the next frame.
     */
    private fun cacheSnapshotFrame(yuv420p: ByteArray, width: Int, height: Int) {
        synchronized(snapshotLock) {
            lastYuv = yuv420p.copyOf()
            lastYuvWidth = width
            lastYuvHeight = height
        }
    }

    /**
     * Returns a copy, so the conversion can run outside snapshotLock while new frames arrive.
     */
    private fun copySnapshotFrame(): CloudSnapshotFrame? {
        synchronized(snapshotLock) {
            val yuv = lastYuv ?: return null
            if (lastYuvWidth <= 0 || lastYuvHeight <= 0) return null
            return CloudSnapshotFrame(
                yuv420p = yuv.copyOf(),
                width = lastYuvWidth,
                height = lastYuvHeight
            )
        }
    }

    /**
     * Converts YUV420p into 4-byte-per-pixel data through the native converter, then copies the
     * returned number of bytes into an ARGB_8888 bitmap. A non-positive result or a bitmap error
     * gives null.
     */
    private fun toBitmapOrNull(frame: CloudSnapshotFrame): Bitmap? {
        val argb = ByteArray(frame.width * frame.height * 4)
        val converted = runCatching {
            LuMediaDecoder.convertYUV2RGB(frame.yuv420p, frame.width, frame.height, argb)
        }.getOrElse { error ->
            logger.w(TAG, "cloud.snapshot.convert failed id=$virtualDeviceId", error)
            -1
        }
        if (converted <= 0) return null
        return runCatching {
            Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888).also { bitmap ->
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argb, 0, converted))
            }
        }.getOrElse { error ->
            logger.w(TAG, "cloud.snapshot.bitmap failed id=$virtualDeviceId", error)
            null
        }
    }

    /**
     * Returns false on any exception while opening or writing the file.
     */
    private fun writeBitmapAsJpeg(file: File, bitmap: Bitmap, quality: Int): Boolean {
        return runCatching {
            FileOutputStream(file).use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                output.flush()
            }
            true
        }.getOrDefault(false)
    }

    private fun clearLastSnapshot() {
        synchronized(snapshotLock) {
            lastYuv = null
            lastYuvWidth = 0
            lastYuvHeight = 0
        }
    }

    /**
     * Clears record state and closes the recorder for ownerId, ignoring errors. The stop cleanup
     * calls it.
     */
    private fun finishRecordingSilently(ownerId: String) {
        val shouldClose = ownerId.isNotBlank()
        synchronized(recordLock) {
            clearRecordStateLocked()
        }
        if (shouldClose) {
            runCatching { closeVideoRecorder(ownerId) }
        }
    }

    private fun clearRecordStateForStop() {
        synchronized(recordLock) {
            clearRecordStateLocked()
        }
    }

    private fun clearRecordStateLocked() {
        isRecording = false
        recordPath = null
        recordOwnerId = ""
        recordLastTimestampUs = 0L
        recordLastAudioTimestampUs = -1L
        recordLastVideoTimestampUs = -1L
        recordTimelineSourceIndex = -1
        recordTimelineBaseRaw = -1L
        recordTimelineDivisor = 1L
        recordTimelineDivisorLocked = false
        recordTimelineLastRaw = -1L
        recordVideoWriteCount = 0L
        recordAudioWriteCount = 0L
        recordCache.clear()
    }

    /**
     * Offers an entry to the rolling record cache. A key frame empties the cache and starts it
     * again. A non-key frame, or audio, arriving at an empty cache is rejected with null, so the
     * cache begins with a key frame. The timestamp is normalised before that check, so rejected
     * entries still advance the record timeline.
     */
    private fun appendRecordEntryLocked(entry: CloudRecordEntry): CloudRecordEntry? {
        val normalized = normalizeRecordEntryTimestampLocked(entry)
        when (normalized) {
            is CloudRecordEntry.Video -> {
                if (normalized.isKeyFrame) {
                    recordCache.clear()
                }
                if (!normalized.isKeyFrame && recordCache.isEmpty()) {
                    return null
                }
                recordCache.addLast(normalized)
            }
            is CloudRecordEntry.Audio -> {
                if (recordCache.isEmpty()) {
                    return null
                }
                recordCache.addLast(normalized)
            }
        }
        // Trimming runs after the append, so the cap can be exceeded by one entry before it is
        // enforced.
        trimRecordCacheLocked()
        return normalized
    }

    /**
     * Moves the entry's source-derived timestamp forward as needed, so each stream and the
     * combined timeline increase. Audio must be at least its predecessor plus its duration hint,
     * and video at least its predecessor plus 40000 µs. Both must be at least one microsecond
     * after the last entry of either kind. Example: last audio at 1000000 µs, a 20000 µs hint and
     * a source time of 1010000 give 1020000, when no later video is recorded.
     */
    private fun normalizeRecordEntryTimestampLocked(entry: CloudRecordEntry): CloudRecordEntry {
        val sourceTimelineUs = resolveRecordTimelineTimestampUsLocked(entry)
        val monotonicUs = when (entry) {
            is CloudRecordEntry.Audio -> {
                val minimumAudioUs = run {
                    val previous = recordLastAudioTimestampUs
                    if (previous < 0L) sourceTimelineUs else (previous + entry.durationUsHint.coerceAtLeast(1L))
                }.coerceAtLeast(recordLastTimestampUs + 1L)
                sourceTimelineUs.coerceAtLeast(minimumAudioUs)
            }
            is CloudRecordEntry.Video -> {
                val minimumVideoUs = run {
                    val previous = recordLastVideoTimestampUs
                    if (previous < 0L) sourceTimelineUs else previous + RECORD_MIN_VIDEO_FRAME_INTERVAL_US
                }.coerceAtLeast(recordLastTimestampUs + 1L)
                sourceTimelineUs.coerceAtLeast(minimumVideoUs)
            }
        }
        recordLastTimestampUs = monotonicUs
        when (entry) {
            is CloudRecordEntry.Audio -> recordLastAudioTimestampUs = monotonicUs
            is CloudRecordEntry.Video -> recordLastVideoTimestampUs = monotonicUs
        }
        return when (entry) {
            is CloudRecordEntry.Audio -> entry.copy(timestampUs = monotonicUs)
            is CloudRecordEntry.Video -> entry.copy(timestampUs = monotonicUs)
        }
    }

    /**
     * Gives the global position in microseconds: the earlier sources' durations plus the position
     * within this source. When the raw timestamp is unusable, it falls back to the last audio time
     * plus the duration hint, or to one microsecond after the last entry.
     */
    private fun resolveRecordTimelineTimestampUsLocked(entry: CloudRecordEntry): Long {
        val sourcePositionMs = resolveRecordSourcePositionMsLocked(
            sourceIndex = entry.sourceIndex,
            rawTimestamp = entry.rawTimestamp,
            source = sources.getOrNull(entry.sourceIndex)
        )
        return if (sourcePositionMs >= 0L) {
            val globalPositionMs = durationBefore(entry.sourceIndex) + sourcePositionMs
            globalPositionMs.coerceAtLeast(0L) * 1000L
        } else {
            when (entry) {
                is CloudRecordEntry.Audio -> {
                    if (recordLastAudioTimestampUs < 0L) {
                        recordLastTimestampUs + 1L
                    } else {
                        recordLastAudioTimestampUs + entry.durationUsHint.coerceAtLeast(1L)
                    }
                }
                is CloudRecordEntry.Video -> recordLastTimestampUs + 1L
            }
        }
    }

    /**
     * Per-source record timeline, kept apart from the playback one. It returns -1 for a
     * non-positive raw value. An absolute timestamp within 1500 ms of the source's span from its
     * begin is used directly; otherwise relative or base-offset raw values are divided by 1 or
     * 1000. The first samples before the divisor is fixed map to 0.
     */
    private fun resolveRecordSourcePositionMsLocked(
        sourceIndex: Int,
        rawTimestamp: Long,
        source: CloudEncryptedPlaybackSource?
    ): Long {
        val timestamp = rawTimestamp.coerceAtLeast(0L)
        if (timestamp <= 0L) return -1L
        // A new source index resets the base and the divisor.
        if (recordTimelineSourceIndex != sourceIndex) {
            recordTimelineSourceIndex = sourceIndex
            recordTimelineBaseRaw = -1L
            recordTimelineDivisor = 1L
            recordTimelineDivisorLocked = false
            recordTimelineLastRaw = -1L
        }

        val durationMs = source?.durationMs?.coerceAtLeast(0L) ?: 0L
        val beginMs = source?.timestampBeginSeconds?.takeIf { it > 0L }?.times(1000L)
        val absoluteMs = normalizeAbsoluteTimestampMs(timestamp)
        if (beginMs != null && absoluteMs > 0L) {
            val relativeMs = absoluteMs - beginMs
            val withinSourceDuration = durationMs <= 0L ||
                (relativeMs in -1500L..(durationMs + 1500L))
            if (withinSourceDuration) {
                return if (durationMs > 0L) relativeMs.coerceIn(0L, durationMs) else relativeMs.coerceAtLeast(0L)
            }
        }

        val durationUsUpperBound = if (durationMs > 0L) (durationMs + 1500L) * 1000L else 0L
        // Example: duration 60000 gives a bound of 61500000. A raw 2500000 is treated as relative
        // to the source start; a larger value is treated as an offset from the first raw value.
        val useRelativeTimestamp = durationMs > 0L && timestamp <= durationUsUpperBound
        val base = if (useRelativeTimestamp) {
            if (recordTimelineBaseRaw != 0L) {
                recordTimelineBaseRaw = 0L
                recordTimelineDivisor = 1L
                recordTimelineDivisorLocked = false
                recordTimelineLastRaw = -1L
            }
            0L
        } else {
            recordTimelineBaseRaw.takeIf { it > 0L } ?: run {
                recordTimelineBaseRaw = timestamp
                recordTimelineDivisor = 1L
                recordTimelineDivisorLocked = false
                recordTimelineLastRaw = timestamp
                return 0L
            }
        }

        if (!recordTimelineDivisorLocked) {
            val previous = recordTimelineLastRaw
            if (previous < 0L) {
                recordTimelineLastRaw = timestamp
                return 0L
            }
            val delta = abs(timestamp - previous)
            // Example: raw values 2000000 then 2040000 differ by 40000, so the divisor is 1000 and
            // 2040000 maps to 2040 ms; a delta under 5000 keeps 1.
            recordTimelineDivisor = if (delta < 5000L) 1L else 1000L
            recordTimelineDivisorLocked = true
        }
        recordTimelineLastRaw = timestamp
        val relativeRaw = (timestamp - base).coerceAtLeast(0L)
        val positionMs = relativeRaw / recordTimelineDivisor.coerceAtLeast(1L)
        return if (durationMs > 0L) positionMs.coerceIn(0L, durationMs) else positionMs
    }

    /**
     * Example: 320 bytes of PCM at 8000 Hz are 160 samples, and 160 × 1000000 / 8000 = 20000 µs;
     * 160 bytes of G711 at 8000 Hz give the same. A non-positive rate or size gives 1000 µs.
     */
    private fun estimateAudioDurationUs(encodedAudioType: Int, sampleRate: Int, byteCount: Int): Long {
        if (sampleRate <= 0 || byteCount <= 0) return 1_000L
        // Types 0 and 3 carry one byte per sample; the others two.
        val samples = when (encodedAudioType) {
            PpcsAudioType.G711A, PpcsAudioType.G711U -> byteCount
            else -> byteCount / 2
        }.coerceAtLeast(1)
        return ((samples * 1_000_000L) / sampleRate.toLong()).coerceAtLeast(1L)
    }

    /**
     * When the cache exceeds 720 entries, drops the head and then everything up to the next key
     * frame, so the cache keeps starting with a key frame. This can shrink it far below the cap,
     * or empty it when no later key frame is cached.
     */
    private fun trimRecordCacheLocked() {
        if (recordCache.size <= RECORD_CACHE_MAX_ENTRIES) return
        while (recordCache.isNotEmpty() && recordCache.size > RECORD_CACHE_MAX_ENTRIES) {
            recordCache.removeFirst()
            while (recordCache.isNotEmpty()) {
                val head = recordCache.first()
                if (head is CloudRecordEntry.Video && head.isKeyFrame) break
                recordCache.removeFirst()
            }
        }
    }

    /**
     * Writes one entry to the native recorder under nativeLock, using its normalised microsecond
     * timestamp; failures give -1 and are logged. Logging is throttled: video logs failures, the
     * first 5 writes and every 30th write when that write is a key frame; audio logs failures, the
     * first 8 writes and every 40th.
     */
    private fun writeRecordEntry(ownerId: String, entry: CloudRecordEntry) {
        if (ownerId.isBlank()) return
        when (entry) {
            is CloudRecordEntry.Video -> {
                val ret = runCatching {
                    synchronized(nativeLock) {
                        LuMediaDecoder.writeVideoData(
                            ownerId,
                            entry.data,
                            entry.data.size,
                            entry.timestampUs,
                            if (entry.isKeyFrame) 1 else 0
                        )
                    }
                }.getOrDefault(-1)
                synchronized(recordLock) {
                    recordVideoWriteCount += 1L
                    if (ret < 0 || recordVideoWriteCount <= 5L || (recordVideoWriteCount % 30L == 0L && entry.isKeyFrame)) {
                        logger.d(
                            TAG,
                            "cloud.record.video.write id=$virtualDeviceId count=$recordVideoWriteCount " +
                                "pts=${entry.timestampUs} bytes=${entry.data.size} key=${entry.isKeyFrame} ret=$ret"
                        )
                    }
                }
            }
            is CloudRecordEntry.Audio -> {
                val ret = runCatching {
                    synchronized(nativeLock) {
                        LuMediaDecoder.writeAudioData(
                            ownerId,
                            entry.data,
                            entry.data.size,
                            entry.timestampUs
                        )
                    }
                }.getOrDefault(-1)
                synchronized(recordLock) {
                    recordAudioWriteCount += 1L
                    if (ret < 0 || recordAudioWriteCount <= 8L || recordAudioWriteCount % 40L == 0L) {
                        logger.d(
                            TAG,
                            "cloud.record.audio.write id=$virtualDeviceId count=$recordAudioWriteCount " +
                                "pts=${entry.timestampUs} bytes=${entry.data.size} " +
                                "rawTs=${entry.rawTimestamp} hint=${entry.durationUsHint} ret=$ret"
                        )
                    }
                }
            }
        }
    }

    /**
     * A blank owner returns -1 without a native call.
     */
    private fun closeVideoRecorder(ownerId: String): Int {
        if (ownerId.isBlank()) return -1
        return synchronized(nativeLock) {
            LuMediaDecoder.closeVideoRecorder(ownerId)
        }
    }

    /**
     * Joins the given threads for up to 4 × 700 ms = 2800 ms each. It skips null or finished
     * threads and the calling thread, and logs any thread still alive.
     */
    private fun waitForWorkerThreadsToExit(vararg threads: Thread?) {
        val currentThread = Thread.currentThread()
        threads.forEach { thread ->
            if (thread == null || thread === currentThread || !thread.isAlive) return@forEach
            repeat(4) {
                runCatching { thread.join(STOP_WORKER_JOIN_TIMEOUT_MS) }
                if (!thread.isAlive) return@forEach
            }
            if (thread.isAlive) {
                logger.w(TAG, "cloud.worker.join.timeout id=$virtualDeviceId thread=${thread.name}")
            }
        }
    }

    /**
     * Runs block on a new cleanup thread that first waits up to 2500 ms for the previous cleanup,
     * so the native release steps of successive stops do not overlap. If the previous cleanup is
     * still alive after that, this block is not run.
     */
    private fun scheduleStopCleanup(name: String, block: () -> Unit) {
        val cleanupThread = synchronized(stopCleanupLock) {
            val previousCleanupThread = stopCleanupThread
            Thread {
                try {
                    if (previousCleanupThread != null &&
                        previousCleanupThread !== Thread.currentThread() &&
                        previousCleanupThread.isAlive
                    ) {
                        runCatching { previousCleanupThread.join(STOP_CLEANUP_AWAIT_TIMEOUT_MS) }
                        if (previousCleanupThread.isAlive) {
                            logger.w(
                                TAG,
                                "cloud.stop.cleanup.previous.timeout id=$virtualDeviceId parser=$parserId " +
                                    "previous=${previousCleanupThread.name} timeoutMs=$STOP_CLEANUP_AWAIT_TIMEOUT_MS"
                            )
                            return@Thread
                        }
                    }
                    block()
                } finally {
                    synchronized(stopCleanupLock) {
                        if (stopCleanupThread === Thread.currentThread()) {
                            stopCleanupThread = null
                        }
                    }
                }
            }.also { newThread ->
                newThread.name = name
                stopCleanupThread = newThread
            }
        }
        cleanupThread.start()
    }

    /**
     * Lets start() wait up to 2500 ms for the latest cleanup; false means it is still running.
     */
    private fun awaitPendingStopCleanup(): Boolean {
        val pendingCleanup = synchronized(stopCleanupLock) { stopCleanupThread }
        if (
            pendingCleanup == null ||
            pendingCleanup === Thread.currentThread() ||
            !pendingCleanup.isAlive
        ) {
            return true
        }
        runCatching { pendingCleanup.join(STOP_CLEANUP_AWAIT_TIMEOUT_MS) }
        if (pendingCleanup.isAlive) {
            logger.w(
                TAG,
                "cloud.stop.cleanup.await.timeout id=$virtualDeviceId parser=$parserId " +
                    "pending=${pendingCleanup.name} timeoutMs=$STOP_CLEANUP_AWAIT_TIMEOUT_MS"
            )
            return false
        }
        return true
    }

    /**
     * Clears the parser cache, unregisters the callback and deinitialises the decoder for
     * parserId, ignoring errors. It then releases the lease if that lease belongs to this parser
     * id. A blank id does nothing.
     */
    private fun releaseNativePlayback(parserId: String) {
        if (parserId.isBlank()) return
        synchronized(nativeLock) {
            runCatching {
                LuPPCSParseTool.clearCSStreamCache(parserId)
            }
            runCatching {
                LuPPCSParseTool.unregistCallback(parserId)
            }
            if (LuMediaDecoder.isLibraryLoaded()) {
                runCatching {
                    LuMediaDecoder.deinitDecoder(parserId)
                }
            }
        }
        releaseNativeLease(parserId)
    }

    /**
     * Releases the lease when it was acquired for parserId. Both fields are cleared under
     * lifecycleLock first, so the lease is released once; the release call itself runs outside the
     * lock.
     */
    private fun releaseNativeLease(parserId: String) {
        val leaseToRelease = synchronized(lifecycleLock) {
            if (nativeLeaseParserId != parserId) {
                return
            }
            nativeLeaseParserId = ""
            nativeLease.also { nativeLease = null }
        } ?: return
        leaseToRelease.release()
    }

    /**
     * Throws are left to the callers, which wrap this call in runCatching.
     */
    private fun clearParserCache(ownerId: String) {
        if (ownerId.isBlank()) return
        synchronized(nativeLock) {
            LuPPCSParseTool.clearCSStreamCache(ownerId)
        }
    }

    /**
     * Feeds bytes to the parser while the run is active and ownerId is still the current parser;
     * the registered callbacks deliver what the parser extracts. This call is made without
     * nativeLock.
     */
    private fun decodeCloudStreamData(ownerId: String, data: ByteArray) {
        if (ownerId.isBlank() || !running.get() || ownerId != parserId) {
            return
        }
        LuPPCSParseTool.decodeCSStreamData(ownerId, data, data.size)
    }

    /**
     * The native wrappers below share one guard under nativeLock. When not running, when ownerId
     * is no longer parserId, or when the library is not loaded, they return a failure value (-1,
     * or 0 for the buffer size) without calling native code.
     */
    private fun initDecoder(ownerId: String, type: Int): Int {
        return synchronized(nativeLock) {
            if (!running.get() || ownerId != parserId || !LuMediaDecoder.isLibraryLoaded()) {
                -1
            } else {
                LuMediaDecoder.initDecoder(ownerId, type)
            }
        }
    }

    private fun deinitDecoder(ownerId: String) {
        if (ownerId.isBlank() || !LuMediaDecoder.isLibraryLoaded()) return
        synchronized(nativeLock) {
            LuMediaDecoder.deinitDecoder(ownerId)
        }
    }

    private fun decodeVideo(ownerId: String, data: ByteArray, width: Int, height: Int): Int {
        return synchronized(nativeLock) {
            if (!running.get() || ownerId != parserId || !LuMediaDecoder.isLibraryLoaded()) {
                -1
            } else {
                LuMediaDecoder.decodeVideo(ownerId, data, width, height)
            }
        }
    }

    private fun getYuvBufferSize(ownerId: String): Int {
        return synchronized(nativeLock) {
            if (!running.get() || ownerId != parserId || !LuMediaDecoder.isLibraryLoaded()) {
                0
            } else {
                LuMediaDecoder.getYUBBufferSize(ownerId)
            }
        }
    }

    private fun getYuvBuffer(ownerId: String, outW: IntArray, outH: IntArray, out: ByteArray): Int {
        return synchronized(nativeLock) {
            if (!running.get() || ownerId != parserId || !LuMediaDecoder.isLibraryLoaded()) {
                -1
            } else {
                LuMediaDecoder.getYUVBuffer(ownerId, outW, outH, out)
            }
        }
    }

    /**
     * Passes out.size as the output capacity.
     */
    private fun decodeAudioFrame(
        ownerId: String,
        input: ByteArray,
        audioType: Int,
        sampleRate: Int,
        out: ByteArray
    ): Int {
        return synchronized(nativeLock) {
            if (!running.get() || ownerId != parserId || !LuMediaDecoder.isLibraryLoaded()) {
                -1
            } else {
                LuMediaDecoder.decodeAudio(ownerId, input, audioType, sampleRate, out, out.size)
            }
        }
    }

    /**
     * Fifteen seconds after start, a run that is still active and has rendered no frame fails with
     * PlaybackTimeout and stops.
     */
    private fun scheduleFirstFrameTimeout(startToken: Long) {
        mainHandler.postDelayed({
            if (isActive(startToken) && !firstFrameDispatched) {
                logger.w(TAG, "cloud.firstFrame.timeout id=$virtualDeviceId sources=${sources.size}")
                dispatchErrorAndStop(CloudPlaybackFailureReason.PlaybackTimeout)
            }
        }, FIRST_FRAME_TIMEOUT_MS)
    }

    /**
     * Uses the current token. It is posted after running becomes true, so the isActive check in
     * postCallbackToMain lets it through.
     */
    private fun dispatchConnecting() {
        postCallbackToMain(runToken.get()) { it.onConnecting() }
    }

    /**
     * Posts onPlaybackEnded once per run if its token still matches. When stopWhenPlaybackEnds is
     * set, it then stops on a new thread after re-checking the token under lifecycleLock, so a
     * newer run is not stopped.
     */
    private fun dispatchEndedAndStop(startToken: Long) {
        if (!endedDispatched.compareAndSet(false, true)) return
        mainHandler.post {
            synchronized(lifecycleLock) {
                if (startToken != runToken.get()) return@post
                callback?.onPlaybackEnded()
            }
            if (stopWhenPlaybackEnds) {
                Thread { synchronized(lifecycleLock) { if (startToken == runToken.get()) stop() } }.start()
            }
        }
    }

    /**
     * Reports one error per run without stopping. The token is captured now and checked again on
     * the main thread.
     */
    private fun dispatchError(reason: CloudPlaybackFailureReason) {
        if (!errorDispatched.compareAndSet(false, true)) return
        val startToken = runToken.get()
        mainHandler.post { deliverErrorIfActive(startToken, reason) }
    }

    /**
     * Like dispatchError, then stops the run from a background thread if the token is unchanged.
     */
    private fun dispatchErrorAndStop(reason: CloudPlaybackFailureReason) {
        if (!errorDispatched.compareAndSet(false, true)) return
        val startToken = runToken.get()
        mainHandler.post {
            deliverErrorIfActive(startToken, reason)
            Thread { synchronized(lifecycleLock) { if (startToken == runToken.get()) stop() } }.start()
        }
    }

    /**
     * Checks the token alone, not running, so errors raised before running is set, such as an
     * invalid source, still reach the callback.
     */
    private fun deliverErrorIfActive(startToken: Long, reason: CloudPlaybackFailureReason) {
        synchronized(lifecycleLock) {
            if (startToken == runToken.get()) {
                callback?.onError(reason)
            }
        }
    }

    /**
     * Posts block with the current callback if the run is still active when the message runs.
     * Holding lifecycleLock keeps stop() from clearing the callback during the call.
     */
    private fun postCallbackToMain(startToken: Long, block: (CloudPlaybackCallback) -> Unit) {
        mainHandler.post {
            synchronized(lifecycleLock) {
                if (!isActive(startToken)) return@post
                callback?.let(block)
            }
        }
    }

    /**
     * Rendering happens on the decode thread under lifecycleLock, so stop() cannot clear
     * renderTarget during the call.
     */
    private fun renderFrameIfActive(startToken: Long, yuv420p: ByteArray, width: Int, height: Int) {
        synchronized(lifecycleLock) {
            if (isActive(startToken)) {
                renderTarget?.renderYuv420p(yuv420p, width, height)
            }
        }
    }

    /**
     * True while the run that took startToken is running; stop() or a later start() makes it
     * false.
     */
    private fun isActive(startToken: Long): Boolean {
        return running.get() && startToken == runToken.get()
    }

    /**
     * runCatching also catches the linkage errors raised when the native libraries are missing.
     * The load failure recorded by LuMediaDecoder, if any, is logged in preference to the check's
     * own error.
     */
    private fun isJniAvailable(): Boolean {
        val checks = runCatching {
            LuPPCSParseTool.getVersion()
            LuMediaDecoder.getVersion()
        }
        val checkError = checks.exceptionOrNull()
        if (checkError != null) {
            val loadFailure = LuMediaDecoder.getLoadFailure()
            logger.w(
                TAG,
                "cloud.jni.check.failed device=$virtualDeviceId parserId=$parserId loaded=${LuMediaDecoder.isLibraryLoaded()} " +
                    "loadFailure=${loadFailure?.javaClass?.simpleName ?: "none"}",
                loadFailure ?: checkError
            )
        }
        return checks.isSuccess
    }

    /**
     * Success means the registration did not throw; the native call's return value is not
     * inspected.
     */
    private fun registerParseCallback(): Boolean {
        return runCatching {
            synchronized(nativeLock) {
                LuPPCSParseTool.registCallback(parserId, this)
            }
        }.isSuccess
    }

    /**
     * Maps the codec code at PpcsVideoCodecHint.PARAM_INDEX: the three H264 profiles map to H264
     * and H265 to H265. Any other value, or a missing entry, gives null.
     */
    private fun resolveVideoTypeFromParam(paramArr: IntArray?): Int? {
        val raw = paramArr?.getOrNull(PpcsVideoCodecHint.PARAM_INDEX) ?: return null
        return when (raw) {
            PpcsVideoCodecHint.H264_BASELINE, PpcsVideoCodecHint.H264_MAIN, PpcsVideoCodecHint.H264_HIGH -> LuMediaDecoder.LuMediaType_H264
            PpcsVideoCodecHint.H265 -> LuMediaDecoder.LuMediaType_H265
            else -> null
        }
    }

    /**
     * Infers the codec from the url's extension, ignoring the query string and letter case.
     * Example: a url ending in clip.HEVC?sig=x gives H265. Local-file sources and other extensions
     * give null.
     */
    private fun resolveVideoTypeFromSource(sourceIndex: Int): Int? {
        val rawUrl = sources.getOrNull(sourceIndex)?.url?.trim().orEmpty()
        if (rawUrl.isBlank()) return null
        val normalizedUrl = rawUrl.substringBefore('?').lowercase()
        return when {
            normalizedUrl.endsWith(".h265") || normalizedUrl.endsWith(".hevc") -> LuMediaDecoder.LuMediaType_H265
            normalizedUrl.endsWith(".h264") || normalizedUrl.endsWith(".avc") -> LuMediaDecoder.LuMediaType_H264
            else -> null
        }
    }

    // 10 is H264 and 13 is H265.
    private fun isSupportedVideoType(videoType: Int?): Boolean {
        return videoType == LuMediaDecoder.LuMediaType_H264 || videoType == LuMediaDecoder.LuMediaType_H265
    }

    /**
     * Log label for a codec value.
     */
    private fun videoTypeName(videoType: Int?): String {
        return when (videoType) {
            LuMediaDecoder.LuMediaType_H264 -> "H264"
            LuMediaDecoder.LuMediaType_H265 -> "H265"
            null -> "null"
            else -> videoType.toString()
        }
    }

    /**
     * Scans up to 8 Annex B NAL units and returns as soon as one codec's key or parameter units
     * have been seen without the other's. H264 units are types 5, 7 and 8 in the low five bits of
     * the header byte; H265 units are types 19, 20 and 32–34 in bits 1–6. If both matched, it
     * prefers H265; if neither did, it returns null.
     */
    private fun guessVideoTypeFromNal(data: ByteArray): Int? {
        if (data.size < 6) return null
        var offset = 0
        var sawH264Parameter = false
        var sawH265Parameter = false
        var checked = 0
        while (offset + 5 < data.size && checked < 8) {
            val start = findAnnexBStartCode(data, offset) ?: break
            val next = findAnnexBStartCode(data, start.nextOffset) ?: NalStart(data.size, data.size)
            val nalOffset = start.nextOffset
            if (nalOffset < data.size) {
                // The same header byte is read under both layouts, since the codec is not known
                // yet.
                val first = data[nalOffset].toInt() and 0xFF
                val h264Type = first and 0x1F
                val h265Type = (first shr 1) and 0x3F
                if (h264Type == 5 || h264Type == 7 || h264Type == 8) {
                    sawH264Parameter = true
                }
                if (h265Type == 19 || h265Type == 20 || h265Type in 32..34) {
                    sawH265Parameter = true
                }
            }
            if (sawH265Parameter && !sawH264Parameter) return LuMediaDecoder.LuMediaType_H265
            if (sawH264Parameter && !sawH265Parameter) return LuMediaDecoder.LuMediaType_H264
            offset = next.start
            checked += 1
        }
        return when {
            sawH265Parameter -> LuMediaDecoder.LuMediaType_H265
            sawH264Parameter -> LuMediaDecoder.LuMediaType_H264
            else -> null
        }
    }

    /**
     * Finds the next 00 00 01 or 00 00 00 01 start code at or after from, and returns its position
     * and the offset of the NAL header after it. It returns null if none is found before the last
     * three bytes.
     */
    private fun findAnnexBStartCode(data: ByteArray, from: Int): NalStart? {
        var index = from.coerceAtLeast(0)
        while (index + 3 < data.size) {
            if (data[index].toInt() == 0 && data[index + 1].toInt() == 0) {
                if (data[index + 2].toInt() == 1) {
                    return NalStart(index, index + 3)
                }
                if (index + 3 < data.size && data[index + 2].toInt() == 0 && data[index + 3].toInt() == 1) {
                    return NalStart(index, index + 4)
                }
            }
            index += 1
        }
        return null
    }

    private fun inferTimestampDivisorFromFrameDelta(rawDelta: Long, currentDivisor: Long): Long {
        // Large frame deltas mean microsecond timestamps; a microsecond divisor is kept once chosen.
        return when {
            // Example: a delta of 40000 gives 1000; a delta of 40 gives 1 unless 1000 was already
            // chosen.
            rawDelta >= 5000L -> 1000L
            currentDivisor == 1000L -> 1000L
            else -> 1L
        }
    }

    /**
     * Request timeout (408), too many requests (429) and server errors count as retryable; other
     * HTTP failures skip the source.
     */
    private fun isRetryableHttpCode(code: Int): Boolean {
        return code == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
            code == 429 ||
            code in 500..599
    }

    companion object {
        private const val TAG = "CloudEncryptedPlayback"
        /**
         * Read size for feeding the parser.
         */
        private const val BUFFER_SIZE = 2 * 1024
        private const val ERROR_SNIPPET_MAX_BYTES = 512
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 15_000
        /**
         * Time allowed from start to the first rendered frame.
         */
        private const val FIRST_FRAME_TIMEOUT_MS = 15_000L
        /**
         * Stream-time gaps at or above this are not slept in pacePlayback.
         */
        private const val MAX_FRAME_SLEEP_MS = 150L
        private const val FALLBACK_FRAME_INTERVAL_MS = 40L
        /**
         * Attempts per source, including the first.
         */
        private const val MAX_SOURCE_DOWNLOAD_ATTEMPTS = 4

        /**
         * handleVideoData blocks at 540 queued frames and resumes at 480.
         */
        private const val VIDEO_FRAME_QUEUE_MAX = 3 * 180
        private const val VIDEO_FRAME_QUEUE_RESUME = 480

        /**
         * 720 entries; above this, trimRecordCacheLocked drops up to the next key frame.
         */
        private const val RECORD_CACHE_MAX_ENTRIES = 4 * 180
        /**
         * Minimum spacing of recorded video timestamps, 40 ms.
         */
        private const val RECORD_MIN_VIDEO_FRAME_INTERVAL_US = 40_000L
        private const val SOURCE_DOWNLOAD_RETRY_BASE_DELAY_MS = 450L
        private const val SOURCE_DOWNLOAD_RETRY_MAX_DELAY_MS = 2_000L
        /**
         * How long a new cleanup, or start(), waits for an earlier stop cleanup.
         */
        private const val STOP_CLEANUP_AWAIT_TIMEOUT_MS = 2_500L
        /**
         * Wait per join; a worker gets four of these.
         */
        private const val STOP_WORKER_JOIN_TIMEOUT_MS = 700L
    }
}
