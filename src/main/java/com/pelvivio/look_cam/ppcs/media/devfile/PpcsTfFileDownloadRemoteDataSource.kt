/*
 * Streams one TF-card file from the camera into the caller's output stream. The method checks its
 * inputs and the native decoder, then opens a DeviceFile session lease. It registers a parser
 * callback under a per-download id, sends a START request from startPos, and then polls channel 3,
 * feeding each chunk to the native parser. The callback and the read loop share done, writeFailed,
 * downloaded and lastDataTime through Ref holders. The loop ends on done, a write failure,
 * cancellation, 15 s without data, or a read error. Once the request stage is reached, the finally
 * block unregisters the callback and closes the lease.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDownloadControl
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDownloadFileRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads one TF-card file: sends DownloadFile(start) on a DeviceFile session, then reads the
 * download channel and lets the parser hand the packets to [DownloadTfFileCallback], which writes
 * them to the output until the end marker or the known size.
 */
class PpcsTfFileDownloadRemoteDataSource(
    internal val logger: Logger,
    private val sessionManager: PpcsSessionManager,
    private val nativeBridge: TfFileDownloadNativeBridge = DefaultTfFileDownloadNativeBridge,
) : TfFileDownloadRemoteDataSource {
    /**
     * Opens the DeviceFile session lease on the same session manager that also carries the
     * download commands.
     */
    private val sessionBootstrap = DeviceFileSessionOpener(sessionManager)

    /**
     * startPos is both the offset sent to the camera and the starting value of the downloaded
     * counter handed to the callback. isCanceled is polled once per loop pass, and each pass waits
     * at most 200 ms in the read.
     */
    override suspend fun downloadTfFile(
        virtualDeviceId: String,
        password: String,
        remotePath: String,
        startPos: Long,
        totalBytes: Long,
        output: OutputStream,
        isCanceled: () -> Boolean,
        onProgress: (Long) -> Unit
    ): DeviceFileOpResult<Unit> = withContext(Dispatchers.IO) {
        // The trimmed id is used both for the session and in the parser id. A blank id, a blank
        // path or a missing decoder each fails before any session is opened.
        val deviceId = virtualDeviceId.trim()
        if (deviceId.isBlank()) return@withContext DeviceFileOpResult.Failure(DeviceFileFailureReason.InvalidDevice)
        if (remotePath.isBlank()) return@withContext DeviceFileOpResult.Failure(DeviceFileFailureReason.InvalidPath)
        if (!nativeBridge.isDecoderAvailable()) {
            return@withContext DeviceFileOpResult.Failure(DeviceFileFailureReason.DecoderUnavailable)
        }
        // A session-open failure is mapped to a DeviceFile failure reason and returned before
        // anything is registered, so that path needs no cleanup.
        val lease = when (val open = sessionBootstrap.connect(deviceId, password)) {
            is DeviceFileSessionOpenResult.Failure ->
                return@withContext DeviceFileOpResult.Failure(open.reason.toDeviceFileFailureReason())
            is DeviceFileSessionOpenResult.Success -> open.lease
        }
        // Each download takes a fresh id from the shared counter, 1001 first. The id is sent as
        // the request's userId and makes the parser id unique, e.g. cam1-download-1001, so
        // concurrent downloads from one camera keep separate callbacks.
        val userId = USER_IDS.incrementAndGet()
        val parserId = "$deviceId-download-$userId"
        // running is handed to the callback and is cleared both on cancel and in finally.
        val running = AtomicBoolean(true)
        // done and writeFailed are handed to the callback, and the loop only reads them. done ends
        // the loop; writeFailed turns the result into DownloadWriteFailed.
        val done = Ref.BooleanRef()
        val writeFailed = Ref.BooleanRef()
        val downloaded = Ref.LongRef().apply { element = startPos }
        // Unless the callback moves lastDataTime forward, the loop fails with DownloadTimeout 15 s
        // after this moment. That window includes the wait for the first packet.
        val lastDataTime = Ref.LongRef().apply { element = System.currentTimeMillis() }
        // The callback is registered just before the try, so the finally below unregisters it on
        // every exit from here on.
        nativeBridge.registerCallback(
            parserId,
            DownloadTfFileCallback(
                running, parserId, userId, done, downloaded, lastDataTime, onProgress,
                totalBytes, output, this@PpcsTfFileDownloadRemoteDataSource, deviceId, writeFailed,
            ),
        )
        try {
            // The field named patch carries the remote path. On cancel, the same request is sent
            // again with its state changed to PAUSE.
            val request = PpcsDownloadFileRequest(
                password = password,
                userId = userId,
                patch = remotePath,
                position = startPos,
                state = PpcsDownloadControl.START,
            )
            // A transport failure keeps its own mapped reason. A reply the device did not accept
            // becomes DeviceRejected with its state, or -1 when the state is absent. Only an
            // accepted reply leads on to reading.
            when (val start = sessionManager.downloadFileLogged(logger, TAG, deviceId, request, "download")) {
                is DevFileCommandOutcome.Failure ->
                    return@withContext DeviceFileOpResult.Failure(start.reason.toDeviceFileFailureReason())
                is DevFileCommandOutcome.Success -> if (!start.value.isAccepted) {
                    return@withContext DeviceFileOpResult.Failure(
                        DeviceFileFailureReason.DeviceRejected(start.value.state ?: -1)
                    )
                }
            }
            // One 64 KiB buffer is reused for every read. Only the filled prefix is copied out for
            // decoding, so the parser never sees leftover bytes from an earlier, longer read.
            val buffer = ByteArray(READ_BUFFER_BYTES)
            val size = IntArray(1)
            // Each pass checks in a fixed order: a write failure wins over cancellation, and
            // cancellation wins over the idle timeout.
            while (!done.element) {
                if (writeFailed.element) {
                    return@withContext DeviceFileOpResult.Failure(DeviceFileFailureReason.DownloadWriteFailed)
                }
                // On cancel, running is cleared first and then PAUSE is sent. Its outcome is
                // ignored, and the result is DownloadCanceled either way.
                if (isCanceled()) {
                    running.set(false)
                    sessionManager.downloadFileLogged(
                        logger, TAG, deviceId, request.copy(state = PpcsDownloadControl.PAUSE), "download.stop"
                    )
                    return@withContext DeviceFileOpResult.Failure(DeviceFileFailureReason.DownloadCanceled)
                }
                // Example: if data last arrived at t=10 000 ms, a pass at t=25 001 ms sees 15 001
                // > 15 000 and fails with DownloadTimeout.
                if (System.currentTimeMillis() - lastDataTime.element > IDLE_TIMEOUT_MS) {
                    return@withContext DeviceFileOpResult.Failure(DeviceFileFailureReason.DownloadTimeout)
                }
                // size is reset to the full capacity before each native read, and holds the byte
                // count the read filled afterwards.
                size[0] = buffer.size
                val ret = nativeBridge.read(lease.sessionId, DOWNLOAD_CHANNEL, buffer, size, READ_TIMEOUT_MS)
                // A successful read with data feeds the parser. A timeout, or a success with zero
                // bytes, just loops back to the checks. Any other code ends the download as
                // ReadFailed carrying that code.
                if (ret == PPCS_APIs.ERROR_PPCS_SUCCESSFUL && size[0] > 0) {
                    nativeBridge.decodeDownloadData(parserId, buffer.copyOf(size[0]))
                } else if (ret != PPCS_APIs.ERROR_PPCS_SUCCESSFUL && ret != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                    logger.w(TAG, "download.read.failed device=$deviceId ret=$ret")
                    return@withContext DeviceFileOpResult.Failure(DeviceFileFailureReason.ReadFailed(ret))
                }
            }
            // writeFailed is checked again after the loop, because the callback may have set it in
            // the same pass that set done.
            if (writeFailed.element) DeviceFileOpResult.Failure(DeviceFileFailureReason.DownloadWriteFailed)
            else DeviceFileOpResult.Success(Unit)
        } finally {
            // Runs on every return inside the try, including the early failures. A throwing lease
            // close is swallowed, so it cannot replace the result already chosen.
            running.set(false)
            nativeBridge.unregisterCallback(parserId)
            runCatching { lease.close() }
        }
    }

    private companion object {
        const val TAG = "PpcsTfFileDownloadDS"
        /**
         * Download data arrives on channel 3, while the live controller reads media on channel 2.
         */
        const val DOWNLOAD_CHANNEL: Byte = 3
        const val READ_BUFFER_BYTES = 64 * 1024
        const val READ_TIMEOUT_MS = 200
        const val IDLE_TIMEOUT_MS = 15_000L
        /**
         * The counter is shared by every instance; incrementAndGet makes the first id 1001.
         */
        val USER_IDS = AtomicInteger(1000)
    }
}
