/*
 * Drives one camera's live view or TF-file playback, plus the controls used on it. start and
 * startPlayback both go through launchStream. It cancels this controller's stream, then waits for
 * the previous job and for the camera's last job in the process-wide CAMERA_STREAMS map. It then
 * opens a session, sends OpenVideo or PlaybackFile, and runs readMedia on IO until cancellation, a
 * read error or the 15 s first-frame timeout. The native parser calls FrameCallback, which decodes
 * each frame, keeps it as lastFrame for snapshots and recording, and renders it; audio plays only
 * while listening is on. The job's finally block undoes each step and sends the matching close
 * command before releasing the lease.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.media.MediaAssetFailureReason
import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.media.MediaAssetOperation
import com.pelvivio.look_cam.ppcs.media.audio.AudioTrackCompat
import com.pelvivio.look_cam.ppcs.protocol.PpcsPlaybackFileCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevStreamResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevVideoInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevStreamRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevVideoInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioType
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsMediaSwitchState
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenAudioRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenDevVoiceRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenLockRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenVideoRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenVideoState
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPauseLiveviewRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPlaybackControl
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPlaybackFileRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPlaybackState
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsTalkAudioPacket
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsVideoFrameType
import com.pelvivio.look_cam.ppcs.protocol.media.openDevVoice
import com.pelvivio.look_cam.ppcs.protocol.media.pauseLiveview
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import mykj.ppcstool.com.LuMediaDecoder
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Live preview and device-file playback over a PPCS session: opens the session, asks the camera for
 * the stream (OpenVideo or PlaybackFile), reads the media channel, lets the parser split it into
 * frames, decodes them and hands each picture to the render target. Controls go through
 * [sessionCommandSender]; snapshots and recordings are written under the LookCam root.
 */
class LivePreviewControllerImpl(
    private val context: Context,
    private val logger: Logger,
    private val ppcsSdk: PpcsBootstrapSdk,
    private val sessionManager: PpcsSessionManager,
    private val cacheRootProvider: (Context) -> File,
    private val projectId: Int,
    private val debuggable: Boolean,
) : LivePreviewController {
    /**
     * The command sender reads virtualId through a lambda on every send, so commands go to
     * whichever camera the stream job last set here.
     */
    @Volatile internal var virtualId: String = ""
    @Volatile internal var password: String = ""
    internal val sessionOpener = LivePreviewSessionOpener(sessionManager)
    /**
     * virtualId and the timezone offset are passed as lambdas, so each command uses their current
     * values rather than those at construction.
     */
    internal val sessionCommandSender = LivePreviewSessionCommandSender(
        sessionManager,
        { virtualId },
        { TimeUtil.currentTimezoneOffsetHours() },
    )
    /**
     * Adapts the command sender to the transport the info reader expects; all three reads go out
     * through the same sender.
     */
    private val infoReader = LivePreviewInfoReader(object : LivePreviewCommandTransport {
        override suspend fun getDevInfo(request: PpcsGetDevInfoRequest): PpcsTypedCommandResult<PpcsGetDevInfoResponse> =
            sessionCommandSender.getDevInfo(request)

        override suspend fun getDevVideoInfo(request: PpcsGetDevVideoInfoRequest): PpcsTypedCommandResult<PpcsDevVideoInfoResponse> =
            sessionCommandSender.getDevVideoInfo(request)

        override suspend fun getDevStream(request: PpcsGetDevStreamRequest): PpcsTypedCommandResult<PpcsDevStreamResponse> =
            sessionCommandSender.getDevStream(request)
    })
    private val cmdEventBridge = LivePreviewCmdEventBridge(sessionManager)
    /**
     * SupervisorJob keeps a failed stream or talk job from cancelling the scope, so later starts
     * can still launch in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The current stream's job. launchStream reads it before stop clears it, so the new job can
     * wait for it.
     */
    private var streamJob: Job? = null
    /**
     * Fixed for the controller's lifetime. It is used as the userId in OpenVideo and playback
     * requests and inside the parser and recorder ids.
     */
    private val userId = USER_IDS.incrementAndGet()
    @Volatile private var listening = false
    /**
     * The stream number used in OpenVideo, 2 until start or switchPreviewStream sets it. The close
     * request uses the value captured when the stream was launched.
     */
    @Volatile private var liveStream = 2
    /**
     * Set by startPlayback and never cleared, so the playback controls fail with
     * InvalidPlaybackSource only while no playback has ever been started.
     */
    @Volatile private var playbackRequest: PpcsPlaybackFileRequest? = null
    /** The stream's session with the login's audio sampleRate/audioType, for listen and talk. */
    @Volatile private var streamSession: LivePreviewSessionOpenResult.Success? = null
    /**
     * audioLock guards audioTrack. frameLock guards lastFrame and recordPath, and also keeps
     * recorder writes from overlapping with starting or stopping a recording.
     */
    private val audioLock = Any()
    private var audioTrack: AudioTrack? = null
    private var talkJob: Job? = null

    private val frameLock = Any()
    /**
     * The newest decoded picture. Its presence ends the startup-timeout check, and snapshots and
     * recording starts require it.
     */
    private var lastFrame: SnapshotFrame? = null
    /**
     * Non-null exactly while a recording is open under recorderId.
     */
    private var recordPath: String? = null
    /**
     * Computed on each read from the current virtualId, e.g. cam1-record-3 for camera cam1 and
     * userId 3. Opening and closing a recording therefore name the same recorder only while
     * virtualId is unchanged.
     */
    private val recorderId get() = "$virtualId-record-$userId"

    override fun start(
        config: LivePreviewConfig,
        renderTarget: YuvRenderTarget,
        preparedSessionLease: PpcsSessionLease?,
        allowWarmSessionReuse: Boolean,
        callback: LivePreviewController.Callback,
    ) {
        // The stream level is stored before launching, so the OpenVideo request built inside the
        // job picks it up.
        liveStream = config.stream
        launchStream(config.virtualDeviceId, config.password, renderTarget, callback, playback = false) {
            // A prepared lease skips connecting, and its login response supplies sampleRate,
            // audioType and deviceType. Without one, connectForStartBootstrap opens a session,
            // with warm reuse as the caller allows.
            preparedSessionLease?.let {
                LivePreviewSessionOpenResult.Success(
                    it, it.workMode, it.loginResponse.sampleRate, it.loginResponse.audioType, it.loginResponse.deviceType
                )
            }
                ?: connectForStartBootstrap(allowWarmSessionReuse)
        }
    }

    override fun startPlayback(
        config: PlaybackFileConfig,
        renderTarget: YuvRenderTarget,
        allowWarmSessionReuse: Boolean,
        callback: LivePreviewController.Callback,
    ) {
        // A blank path is rejected before anything is stopped, so the current stream keeps
        // running.
        if (config.remotePath.isBlank()) {
            callback.onError(LivePreviewError(LivePreviewFailureReason.InvalidPlaybackSource))
            return
        }
        // Example: a startPos of 95 500 ms becomes position 95; the fraction is dropped.
        playbackRequest = PpcsPlaybackFileRequest(
            password = config.password,
            userId = userId,
            state = PpcsPlaybackControl.PLAY,
            position = config.startPos / 1000L, // the camera takes seconds, as for a seek
            patch = config.remotePath,
        )
        launchStream(config.virtualDeviceId, config.password, renderTarget, callback, playback = true) {
            connectForPlaybackBootstrap(allowWarmSessionReuse)
        }
    }

    private fun launchStream(
        deviceId: String,
        pwd: String,
        renderTarget: YuvRenderTarget,
        callback: LivePreviewController.Callback,
        playback: Boolean,
        open: suspend () -> LivePreviewSessionOpenResult,
    ) {
        // The old job is captured before stop clears streamJob, so the new job can still join it.
        val previous = streamJob
        // stop only cancels the old job. Its finally block sends the close command, and the new
        // job waits for that instead of racing it.
        stop()
        // A blank id is reported only after stopping, so a failed start still ends the previous
        // stream.
        if (deviceId.isBlank()) {
            callback.onError(LivePreviewError(LivePreviewFailureReason.InvalidDeviceId))
            return
        }
        val camera = deviceId.trim()
        // stream and the playback request are captured here, so the finally block closes exactly
        // what was opened, even if a later call changes the fields.
        val stream = liveStream
        val playbackStart = playbackRequest
        // The camera's last stream may be another controller's (a live view just left): it shares the session.
        val lastOfCamera = CAMERA_STREAMS[camera]
        streamJob = scope.launch {
            // The previous stream's close command must reach the camera before this one opens.
            previous?.join()
            // This also waits for another controller's stream on the same camera, or for this
            // controller's own previous job again. Joining a finished job returns at once.
            lastOfCamera?.join()
            // The fields are set only after the joins, so the closing job's commands, which read
            // virtualId, still reach the old camera.
            virtualId = camera
            password = pwd
            // onConnecting fires after the waits, so the previous stream's close always comes
            // first.
            callback.onConnecting()
            val lease = when (val opened = open()) {
                is LivePreviewSessionOpenResult.Failure -> {
                    callback.onError(
                        LivePreviewError(LivePreviewFailureReason.SessionOpenFailed(opened.reason), opened.observedStatus)
                    )
                    return@launch
                }
                is LivePreviewSessionOpenResult.Success -> {
                    // The device type is reported before any command is sent. streamSession is
                    // published for listening and talk, which need the login's sampleRate and
                    // audioType.
                    callback.onDeviceTypeChanged(opened.deviceType)
                    streamSession = opened
                    opened.lease
                }
            }
            // The parser and decoder share this id, e.g. cam1-media-3, built from the virtualId
            // set just above.
            val parserId = "$virtualId-media-$userId"
            // Everything after the lease is obtained runs inside this try, so every exit reaches
            // the close command and the lease release.
            try {
                val started = if (playback) {
                    sessionCommandSender.playbackFile(playbackRequest!!)
                } else {
                    sessionCommandSender.openVideo(openVideoRequest(PpcsOpenVideoState.MAIN))
                }
                // A rejected or unanswered start command ends the job with its mapped failure. The
                // finally still sends the close command and closes the lease.
                if (started !is PpcsCommandResult.Success) {
                    callback.onError(LivePreviewError(started.toFailureReason()))
                    return@launch
                }
                if (playback) {
                    // The job's own scope is passed to the bridge. Only PlaybackFile events whose
                    // state is ENDED reach the callback.
                    cmdEventBridge.subscribe(this, virtualId) { event ->
                        if (event is PpcsPlaybackFileCmdEvent && event.response.state == PpcsPlaybackState.ENDED) {
                            callback.onPlaybackEnded()
                        }
                    }
                }
                // The decoder is created as H.264 before the parser callback is registered,
                // because the callback decodes with it.
                LuMediaDecoder.initDecoder(parserId, LuMediaDecoder.LuMediaType_H264)
                LuPPCSParseTool.registCallback(parserId, FrameCallback(parserId, renderTarget, callback, playback))
                // Keeps this job busy reading the media channel until cancellation, a read error
                // or the startup timeout.
                readMedia(lease.sessionId, parserId, callback, playback)
            } finally {
                // NonCancellable lets the suspending close command run even though the job is
                // being cancelled.
                withContext(NonCancellable) {
                    // Teardown runs in order: stop frame delivery, close any open recording, drop
                    // audio, free the decoder, tell the camera to stop, then release the lease.
                    runCatching { LuPPCSParseTool.unregistCallback(parserId) }
                    synchronized(frameLock) {
                        if (recordPath != null) {
                            recordPath = null
                            // A recording still open when the stream ends is closed here, and its
                            // path is dropped without being reported.
                            runCatching { LuMediaDecoder.closeVideoRecorder(recorderId) }
                        }
                    }
                    releaseAudioTrack()
                    runCatching { LuMediaDecoder.deinitDecoder(parserId) }
                    runCatching {
                        if (playback) {
                            // Uses the request captured at launch, with its state changed to STOP;
                            // it is non-null whenever playback is true.
                            sessionCommandSender.playbackFile(playbackStart!!.copy(state = PpcsPlaybackControl.STOP))
                        } else {
                            // The close request uses the pwd and stream captured at launch, not
                            // the current field values.
                            sessionCommandSender.openVideo(
                                PpcsOpenVideoRequest(state = PpcsOpenVideoState.CLOSE, password = pwd, stream = stream, userId = userId)
                            )
                        }
                    }
                    // Each cleanup step is wrapped separately, so one failure does not skip the
                    // steps after it.
                    runCatching { closeLease(lease) }
                }
            }
        }.also { CAMERA_STREAMS[camera] = it }
    }

    /**
     * Written as an extension on the job's scope, so isActive reflects cancellation of the stream
     * job.
     */
    private suspend fun CoroutineScope.readMedia(
        sessionId: Int,
        parserId: String,
        callback: LivePreviewController.Callback,
        playback: Boolean,
    ) {
        val buffer = ByteArray(READ_BUFFER_BYTES)
        val size = IntArray(1)
        // The startup timeout counts from the first read, which happens after the start command
        // succeeded.
        val startedAt = System.currentTimeMillis()
        while (isActive) {
            size[0] = buffer.size
            // Each read waits at most 200 ms, so cancellation and the timeout are checked about
            // that often.
            val ret = PPCS_APIs.PPCS_Read(sessionId, MEDIA_CHANNEL, buffer, size, READ_TIMEOUT_MS)
            if (ret == PPCS_APIs.ERROR_PPCS_SUCCESSFUL && size[0] > 0) {
                // The byte count limits parsing to the bytes just read, so the buffer is passed
                // without copying.
                LuPPCSParseTool.decodeMediaData(parserId, buffer, size[0])
            } else if (ret != PPCS_APIs.ERROR_PPCS_SUCCESSFUL && ret != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                // A read error seen after cancellation ends the loop without an error callback.
                if (isActive) callback.onError(LivePreviewError(LivePreviewFailureReason.ConnectionLost(ret)))
                return
            }
            // Example: with no frame stored 15 001 ms after the loop began, the result is
            // StartupTimeout, or PlaybackTimeout for a file. Once any frame is stored, this check
            // never fires again for the stream.
            if (synchronized(frameLock) { lastFrame } == null &&
                System.currentTimeMillis() - startedAt > STARTUP_TIMEOUT_MS
            ) {
                callback.onError(
                    LivePreviewError(
                        if (playback) LivePreviewFailureReason.PlaybackTimeout else LivePreviewFailureReason.StartupTimeout
                    )
                )
                return
            }
        }
    }

    /** Decodes each parsed video frame and hands the picture on; the first one is reported once. */
    private inner class FrameCallback(
        private val parserId: String,
        private val renderTarget: YuvRenderTarget,
        private val callback: LivePreviewController.Callback,
        private val playback: Boolean,
    ) : LuPPCSParseTool.LuPPCSParseToolCallback {
        /**
         * yuv is reused across frames and reallocated only when the decoder's buffer size changes;
         * pcm only ever grows.
         */
        private var yuv = ByteArray(0)
        private var pcm = ByteArray(0)
        private var firstFrameSent = false

        override fun handleVideoData(
            identity: String, mediaType: Int, data: ByteArray, size: Int, width: Int, height: Int,
            readIndex: Long, frameIndex: Int, dataTime: Long, timestamp: Long, last: IntArray?,
        ) {
            // A frame that yields no picture is skipped entirely: no snapshot update, no recording
            // write and no render.
            if (LuMediaDecoder.decodeVideo(parserId, data.copyOf(size), width, height) <= 0) return
            val needed = LuMediaDecoder.getYUBBufferSize(parserId)
            if (needed <= 0) return
            if (yuv.size != needed) yuv = ByteArray(needed)
            val w = IntArray(1)
            val h = IntArray(1)
            if (LuMediaDecoder.getYUVBuffer(parserId, w, h, yuv) <= 0) return
            synchronized(frameLock) {
                // A copy is stored because yuv is overwritten by the next frame.
                lastFrame = SnapshotFrame(yuv.copyOf(), w[0], h[0])
                if (recordPath != null) {
                    // The encoded frame is written with its dataTime, not the decoded picture.
                    LuMediaDecoder.writeVideoData(recorderId, data, size, dataTime, PpcsVideoFrameType.KEY_FRAME)
                }
            }
            // The first frame is reported before it is drawn, so the render path finds the start done.
            if (!firstFrameSent) {
                firstFrameSent = true
                callback.onFirstFrame()
            }
            // The same yuv array goes to the render target every frame, so a target that keeps a
            // reference to it sees the next frame overwrite it.
            renderTarget.renderYuv420p(yuv, w[0], h[0])
            if (playback) {
                // For playback, the frame's dataTime is reported as the display time and again as
                // progress, with 0 as the second progress value.
                callback.onPlaybackDisplayTimestamp(dataTime)
                callback.onPlaybackProgress(dataTime, 0L)
            }
        }

        /** While listening, decodes the frame (the whole array, as the cloud player takes it) to PCM and plays it. */
        override fun handleAudioData(identity: String, data: ByteArray, size: Int, channels: Int, timestamp: Long) {
            // Audio is dropped until the stream's session has been published, and while listening
            // is off.
            val session = streamSession ?: return
            if (!listening) return
            // pcm grows to at least nine times the input and never below 10 KiB. A 160-byte frame
            // gets 10 240 bytes; a 2000-byte frame gets 18 000.
            if (pcm.size < data.size * 9) pcm = ByteArray(maxOf(10 * 1024, data.size * 9))
            val n = LuMediaDecoder.decodeAudio(parserId, data, decoderAudioType(session.audioType), session.sampleRate, pcm, pcm.size)
            // The track is created lazily under audioLock. listening is checked again there, so a
            // track is not recreated after setListening turned listening off and released it.
            if (n > 0) synchronized(audioLock) {
                if (listening) (audioTrack ?: playbackTrack(session.sampleRate)).write(pcm, 0, n)
            }
        }

        override fun handleCmdData(identity: String, data: ByteArray) = Unit

        override fun handleDownloadData(identity: String, data: ByteArray, size: Int, progress: Int, total: Int) = Unit
    }

    /**
     * Camera audio types with no match here are decoded as plain PCM.
     */
    private fun decoderAudioType(audioType: Int) = when (audioType) {
        PpcsAudioType.G711A -> LuMediaDecoder.LuAudioType_G711A
        PpcsAudioType.AAC -> LuMediaDecoder.LuAudioType_AAC
        PpcsAudioType.G711U -> LuMediaDecoder.LuAudioType_G711U
        else -> LuMediaDecoder.LuAudioType_PCM
    }

    /**
     * The buffer is twice the minimum for mono 16-bit at this rate. The track starts playing at
     * once and is stored for reuse; callers hold audioLock.
     */
    private fun playbackTrack(sampleRate: Int): AudioTrack = AudioTrackCompat.createPlaybackTrack(
        sampleRate, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
    ).also { it.play(); audioTrack = it }

    private fun releaseAudioTrack() = synchronized(audioLock) {
        // Only stop is wrapped, so release and the clearing of the field run even when stop
        // throws.
        audioTrack?.run { runCatching { stop() }; release() }
        audioTrack = null
    }

    /**
     * stop only cancels the job; the close command, the lease release and the audio teardown
     * happen later in the job's finally. Clearing lastFrame makes snapshots and new recordings
     * fail with NoFrame right away.
     */
    override fun stop() {
        streamJob?.cancel()
        streamJob = null
        synchronized(frameLock) { lastFrame = null }
    }

    /**
     * Reads the current password and liveStream each time it builds a request.
     */
    private fun openVideoRequest(state: Int) =
        PpcsOpenVideoRequest(state = state, password = password, stream = liveStream, userId = userId)

    /**
     * Any result other than Success becomes a failure: NotConnected maps to NotConnected, and
     * Timeout maps to CommandFailed.
     */
    internal suspend fun runControlCommand(block: suspend () -> PpcsCommandResult): LivePreviewResult<Unit> =
        when (val result = block()) {
            is PpcsCommandResult.Success -> LivePreviewResult.Success(Unit)
            else -> LivePreviewResult.Failure(result.toFailureReason())
        }

    /**
     * Success is listed only to make the when exhaustive; this file calls the mapping only on
     * non-success results.
     */
    private fun PpcsCommandResult.toFailureReason(): LivePreviewFailureReason = when (this) {
        is PpcsCommandResult.Success -> LivePreviewFailureReason.CommandFailed
        PpcsCommandResult.NotConnected -> LivePreviewFailureReason.NotConnected
        PpcsCommandResult.Timeout -> LivePreviewFailureReason.CommandFailed
    }

    /**
     * Blocks the calling thread until the audio switch command completes; enabled picks ON or OFF.
     */
    internal fun sendOpenAudioCommand(enabled: Boolean): PpcsCommandResult = runBlocking {
        sessionCommandSender.openAudio(
            PpcsOpenAudioRequest(password, if (enabled) PpcsMediaSwitchState.ON else PpcsMediaSwitchState.OFF)
        )
    }

    /**
     * listening changes only on success, but the track is released whenever listening ends up
     * false, including after a failed enable.
     */
    override suspend fun setListening(enabled: Boolean): LivePreviewResult<Unit> =
        runControlCommand { withContext(Dispatchers.IO) { setListeningResult(this@LivePreviewControllerImpl, enabled) } }
            .also {
                if (it is LivePreviewResult.Success) listening = enabled
                if (!listening) releaseAudioTrack()
            }

    override fun isListeningEnabled(): Boolean = listening

    override suspend fun startTalking(): LivePreviewResult<Unit> =
        runControlCommand { sessionManager.openDevVoice(virtualId, PpcsOpenDevVoiceRequest(PpcsMediaSwitchState.ON)) }.also {
            val session = streamSession
            if (it is LivePreviewResult.Success && session != null) talkJob = scope.launch {
                // Failures inside talk are logged rather than left to escape into the scope.
                runCatching { talk(session.lease.sessionId, session.sampleRate) }.onFailure { e -> logger.w(TAG, "talk failed", e) }
            }
        }

    override suspend fun stopTalking(): LivePreviewResult<Unit> {
        // Talk is cancelled and joined first, so its CLOSE packet is written before the OFF
        // command goes out.
        talkJob?.cancelAndJoin()
        talkJob = null
        return runControlCommand { sessionManager.openDevVoice(virtualId, PpcsOpenDevVoiceRequest(PpcsMediaSwitchState.OFF)) }
    }

    /** Sends the microphone (16-bit mono PCM at the camera's rate) as talk data until cancelled, then CLOSE. */
    @SuppressLint("MissingPermission") // the live screen asks for RECORD_AUDIO before it talks
    private fun CoroutineScope.talk(sessionId: Int, sampleRate: Int) {
        // The capture buffer is twice the minimum for mono 16-bit recording at the camera's rate.
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
        )
        // Sized for one 40 ms packet. With 16-bit samples at 8000 Hz, 8000 × 40 / 1000 = 320
        // samples, and 320 × 16 / 8 = 640 bytes.
        val pcm = ByteArray(sampleRate * TALK_PACKET_MS / 1000 * PpcsTalkAudioPacket.SAMPLE_BITS / 8)
        try {
            recorder.startRecording()
            while (isActive) {
                val n = recorder.read(pcm, 0, pcm.size)
                // An empty or failed microphone read ends talk, and so does a negative write
                // result below.
                if (n <= 0) break
                val audio = LuPPCSParseTool.encodeAudioData(
                    pcm, n, sampleRate, PpcsTalkAudioPacket.CHANNEL_COUNT, PpcsTalkAudioPacket.SAMPLE_BITS,
                )
                if (sendTalkPacket(sessionId, PpcsTalkAudioPacket.DATA, audio) < 0) break
            }
        } finally {
            runCatching { recorder.stop() }
            recorder.release()
            // CLOSE is sent from finally, so a cancellation from stopTalking still tells the
            // camera that talk ended.
            sendTalkPacket(sessionId, PpcsTalkAudioPacket.CLOSE, ByteArray(0))
        }
    }

    /** Talk goes to the camera on the media channel: [packet type][encoded audio]. */
    private fun sendTalkPacket(sessionId: Int, type: Int, audio: ByteArray): Int {
        // Example: type DATA with 160 encoded bytes becomes a 161-byte packet, written on media
        // channel 2.
        val packet = byteArrayOf(type.toByte()) + audio
        return PPCS_APIs.PPCS_Write(sessionId, MEDIA_CHANNEL, packet, packet.size)
    }

    override suspend fun setLight(enabled: Boolean) = runControlCommand { setLightCommand(this, enabled) }

    override suspend fun setLed(enabled: Boolean) = runControlCommand { setLedCommand(this, enabled) }

    override suspend fun levelFlip() = runControlCommand { levelFlipCommand(this) }

    override suspend fun verticalFlip() = runControlCommand { verticalFlipCommand() }

    override suspend fun getDeviceInfo() = infoReader.loadDeviceInfo()

    override suspend fun getDeviceVideoInfo() = infoReader.loadDeviceVideoInfo()

    /**
     * The two-argument call resolves to a different function that takes this controller, not to
     * this override.
     */
    override suspend fun setBrightness(value: Int) = setBrightness(this, value)

    override suspend fun setSaturation(value: Int) = setSaturation(this, value)

    override suspend fun getStreamOptions() = infoReader.loadStreamOptions()

    /**
     * Sends OpenVideo MAIN with the new stream without restarting the job. The eventual close
     * request still uses the stream captured at launch.
     */
    override suspend fun switchPreviewStream(level: Int, stream: Int): LivePreviewResult<Unit> {
        liveStream = stream
        return runControlCommand { sessionCommandSender.openVideo(openVideoRequest(PpcsOpenVideoState.MAIN)) }
    }

    override suspend fun pausePreviewForBackground() =
        runControlCommand { sessionManager.pauseLiveview(virtualId, PpcsPauseLiveviewRequest(PpcsMediaSwitchState.ON)) }

    override suspend fun resumePreviewAfterBackground() =
        runControlCommand { sessionManager.pauseLiveview(virtualId, PpcsPauseLiveviewRequest(PpcsMediaSwitchState.OFF)) }

    /**
     * Success needs both a delivered command and a preferredCode of 0. Any other code becomes
     * DeviceRejected carrying that code.
     */
    override suspend fun openLock(lockPassword: String, value: Int): LivePreviewResult<Unit> =
        sessionCommandSender.openLock(PpcsOpenLockRequest(lockPassword, value)).foldLivePreviewCommandResult(
            errorResult = { LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed) },
        ) {
            if (it.value.preferredCode() == 0) LivePreviewResult.Success(Unit)
            else LivePreviewResult.Failure(LivePreviewFailureReason.DeviceRejected(it.value.preferredCode()))
        }

    override suspend fun pausePlayback() = playbackControl(PpcsPlaybackControl.PAUSE, null)

    override suspend fun resumePlayback() = playbackControl(PpcsPlaybackControl.RESUME, null)

    /** The camera takes the position in seconds. */
    override suspend fun seekPlayback(positionMs: Long) =
        playbackControl(PpcsPlaybackControl.SEEK, positionMs.coerceAtLeast(0L) / 1000L)

    /**
     * Pause and resume resend the stored position, and only seek supplies a new one: a seek to 90
     * 999 ms sends 90, and a negative value sends 0. The stored request itself is never updated.
     */
    private suspend fun playbackControl(state: Int, position: Long?): LivePreviewResult<Unit> {
        val request = playbackRequest ?: return LivePreviewResult.Failure(LivePreviewFailureReason.InvalidPlaybackSource)
        return runControlCommand {
            sessionCommandSender.playbackFile(request.copy(state = state, position = position ?: request.position))
        }
    }

    /**
     * Calling again while a recording is open returns the same path without opening a second
     * recorder.
     */
    override suspend fun startRecording(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        synchronized(frameLock) {
            recordPath?.let { return@withContext MediaAssetOpResult.Success(it) }
            val frame = lastFrame
                ?: return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.NoFrame(MediaAssetOperation.StartRecording))
            val dir = File(cacheRootProvider(context), "Video").apply { mkdirs() }
            val file = File(dir, "$virtualId-${System.currentTimeMillis()}.mp4")
            // The recorder takes the last frame's width and height. It is opened under frameLock,
            // so no frame can be written between initVideoRecord and the setting of recordPath.
            val ret = LuMediaDecoder.initVideoRecord(
                recorderId, file.absolutePath, 15, LuMediaDecoder.LuMediaType_H264, frame.width, frame.height,
                ByteArray(0), 0, LuMediaDecoder.LuAudioType_PCM, 8000,
            )
            if (ret < 0) {
                return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.StartRecording))
            }
            recordPath = file.absolutePath
            MediaAssetOpResult.Success(file.absolutePath)
        }
    }

    override suspend fun stopRecording(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        synchronized(frameLock) {
            val path = recordPath ?: return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.RecordingNotStarted)
            recordPath = null
            // recordPath is cleared before closing, so even a failed close leaves this controller
            // free to start a new recording.
            if (LuMediaDecoder.closeVideoRecorder(recorderId) < 0) {
                MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.StopRecording))
            } else {
                MediaAssetOpResult.Success(path)
            }
        }
    }

    /** Writes the last shown picture as a JPEG under LookCam/Photo. */
    override suspend fun captureSnapshot(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        val frame = synchronized(frameLock) { lastFrame }
            ?: return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.NoFrame(MediaAssetOperation.Capture))
        // RGBA needs 4 bytes per pixel, so a 640 × 360 frame needs 921 600 bytes.
        val rgba = ByteArray(frame.width * frame.height * 4)
        val converted = LuMediaDecoder.convertYUV2RGB(frame.yuv420p, frame.width, frame.height, rgba)
        val file = File(File(cacheRootProvider(context), "Photo").apply { mkdirs() }, "$virtualId-${System.currentTimeMillis()}.jpg")
        // Only the converted bytes are copied. A failed conversion, or any exception while
        // building the bitmap or writing the file, yields ProcessingFailed.
        val written = converted > 0 && runCatching {
            val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba, 0, converted))
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        }.getOrDefault(false)
        if (written) MediaAssetOpResult.Success(file.absolutePath)
        else MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.Capture))
    }

    private companion object {
        /**
         * Media reads and talk writes share channel 2.
         */
        const val MEDIA_CHANNEL: Byte = 2
        const val READ_BUFFER_BYTES = 256 * 1024
        const val READ_TIMEOUT_MS = 200
        const val STARTUP_TIMEOUT_MS = 15_000L
        const val TALK_PACKET_MS = 40
        const val TAG = "LivePreview"
        /**
         * Shared by every controller in the process; the first controller gets userId 1.
         */
        val USER_IDS = AtomicInteger(0)
        /** Each camera's latest stream, of whichever controller started it. */
        val CAMERA_STREAMS = ConcurrentHashMap<String, Job>()
    }
}
