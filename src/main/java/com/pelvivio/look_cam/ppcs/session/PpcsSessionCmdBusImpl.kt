/*
 * Bridges one PPCS session's command channel to coroutine consumers. A background loop reads raw
 * command bytes from the session and passes them to the native parser, which calls back with
 * decoded JSON that becomes a packet. Each packet may complete the single pending request waiter
 * and is then broadcast on the events flow, while read failures go to the transport events flow.
 * execute pairs a request with its reply under a mutex, whereas send does not wait. close stops
 * the loop, cancels any waiter, waits a bounded time for the loop, unregisters the parser callback
 * and cancels the scope; later close calls block until the first one finishes.
 */
package com.pelvivio.look_cam.ppcs.session

import android.os.SystemClock
import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.parseCommandEnvelope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Command bus with single-waiter protocol semantics.
 *
 * - The callback only handles command data while running and when the device id matches [parserId].
 * - PPCS read runs in a background scope for one session; decoded commands are dispatched
 *   through the parser callback.
 * - Only one waiter is active at a time; [commandMutex] serializes requests that wait for a reply.
 */
internal class PpcsSessionCmdBusImpl(
    private val logger: Logger,
    private val commandExecutor: PpcsCommandExecutor,
    private val virtualDeviceId: String,
    private val sessionId: Int,
    private val parserId: String
) : PpcsSessionCmdBus {
    private companion object {
        const val TAG = "PpcsSessionCmdBus"
        /**
         * Upper bound on how long close blocks waiting for the read loop to finish.
         */
        const val CLOSE_WAIT_TIMEOUT_MS = 500L
        // Throttled decode-error logging: suppress repeated failures within this window.
        const val DECODE_CMD_ERROR_LOG_THROTTLE_MS = 10_000L
    }

    /**
     * Command name the current waiter expects, set together with pendingWaiter inside execute and
     * cleared on a match, on timeout or by close; volatile because packets are handled outside
     * execute's coroutine.
     */
    @Volatile
    private var pendingCmd: String? = null

    @Volatile
    private var pendingWaiter: CompletableDeferred<PpcsCommandResponse>? = null

    /**
     * SupervisorJob keeps a failure in one launched emit from cancelling the read loop or other
     * children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicBoolean(true)
    private val closeStarted = AtomicBoolean(false)
    /**
     * No replay, so subscribers miss earlier packets; when the 32-slot buffer is full, tryEmit
     * fails and handlePacket falls back to a suspending emit.
     */
    private val events = MutableSharedFlow<PpcsCmdPacket>(extraBufferCapacity = 32)
    /**
     * replay = 1 lets a collector that subscribes after a read failure still receive the last
     * CommandReadFailed event.
     */
    private val transportEvents = MutableSharedFlow<PpcsSessionTransportEvent>(replay = 1)
    private val commandMutex = Mutex()
    private val cmdEventLogLock = Any()
    /**
     * Maps each command name, or "<blank>", to the elapsedRealtime of its last cmd.event log;
     * guarded by cmdEventLogLock and gains one entry per distinct name.
     */
    private val lastCmdEventLogAtMs = LinkedHashMap<String, Long>()
    // Per-parserId log throttle for decodeCmdData errors in readLoop
    private val decodeCmdErrorThrottle = WindowedLogThrottle(DECODE_CMD_ERROR_LOG_THROTTLE_MS)
    /**
     * Completed when the read loop exits for any reason, or immediately when JNI is unavailable;
     * close waits on it.
     */
    internal val readLoopClosed = CompletableDeferred<Unit>()
    /**
     * Completed at the end of the first close even if cleanup throws, releasing any concurrent
     * close callers.
     */
    private val closeCompleted = CompletableDeferred<Unit>()

    private val callback = object : LuPPCSParseTool.LuPPCSParseToolCallback {
        override fun handleCmdData(devid: String, json: ByteArray) {
            if (!running.get() || devid != parserId) return
            // If the conversion throws, the text becomes empty rather than aborting the callback.
            val jsonString = runCatching { String(json, Charsets.UTF_8) }.getOrNull().orEmpty()
            val jsonbytes = json.copyOf()
            // Payloads without a parseable envelope are dropped silently.
            val envelope = parseCommandEnvelope(jsonString, jsonbytes) ?: return
            handlePacket(
                PpcsCmdPacket(
                    virtualDeviceId = virtualDeviceId,
                    cmd = envelope.cmd,
                    response = envelope.response,
                    rawJson = jsonString,
                    receivedAt = SystemClock.elapsedRealtime(),
                    rawPayload = json.copyOf()
                )
            )
        }

        // Only command data is handled by this bus; video, audio and download data are ignored.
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
            paramArr: IntArray
        ) {
            // No-op: video not consumed.
        }

        override fun handleAudioData(
            devid: String,
            data: ByteArray,
            length: Int,
            frameType: Int,
            timestamp: Long
        ) {
            // No-op: audio not consumed.
        }

        override fun handleDownloadData(
            devid: String,
            data: ByteArray,
            length: Int,
            pakNum: Int,
            userid: Int
        ) {
            // No-op: download not consumed.
        }
    }

    private var readLoopJob: Job? = null

    /**
     * The callback is registered before the loop starts, so data decoded by the first reads
     * already reaches this bus; a registration failure is only logged and the loop still starts.
     */
    init {
        if (isJniAvailable()) {
            logger.i(TAG, "cmdBus.start device=$virtualDeviceId session=$sessionId parser=$parserId")
            runCatching { LuPPCSParseTool.registCallback(parserId, callback) }
                .onFailure { throwable ->
                    logger.w(TAG, "registCallback failed for $parserId", throwable)
                }
            readLoopJob = scope.launch {
                try {
                    readLoop()
                } finally {
                    // In finally, so the deferred completes on normal exit, on break after a read
                    // error, and on cancellation.
                    readLoopClosed.complete(Unit)
                }
            }
        } else {
            // Without JNI no read loop is launched, so mark it as already closed
            // so close() does not block on a coroutine that was never launched.
            readLoopClosed.complete(Unit)
        }
    }

    override fun events(): Flow<PpcsCmdPacket> = events

    override fun transportEvents(): Flow<PpcsSessionTransportEvent> = transportEvents

    override suspend fun send(request: PpcsCommandRequest): Boolean {
        val commandLabel = request.commandLabel()
        logger.d(TAG, "command.send device=$virtualDeviceId session=$sessionId cmd=$commandLabel")
        return commandExecutor.send(sessionId, request.request, request.timezoneHours).also { sent ->
            if (!sent) {
                logger.w(TAG, "command.send.failed device=$virtualDeviceId session=$sessionId cmd=$commandLabel")
            }
        }
    }

    override suspend fun execute(request: PpcsCommandRequest): PpcsCommandResponse? {
        // Null or blank waitForCmd skips the mutex: an empty response is returned if the send
        // succeeds, null otherwise.
        val waitForCmd = request.waitForCmd?.takeIf { it.isNotBlank() }
        if (waitForCmd == null) {
            return if (send(request)) PpcsCommandResponse() else null
        }

        return commandMutex.withLock {
            logger.d(
                TAG,
                "command.await.start device=$virtualDeviceId session=$sessionId cmd=$waitForCmd timeoutMs=${request.timeoutMs}"
            )
            val deferred = CompletableDeferred<PpcsCommandResponse>()
            // The waiter is installed before sending, so a reply that arrives before send returns
            // still finds it.
            pendingCmd = waitForCmd
            pendingWaiter = deferred
            if (!send(request)) {
                pendingCmd = null
                pendingWaiter = null
                logger.w(TAG, "command.await.sendFailed device=$virtualDeviceId session=$sessionId cmd=$waitForCmd")
                return@withLock null
            }
            try {
                // Example: with timeoutMs 3000 and no matching reply, null is returned after 3 s.
                // If close cancels the deferred, await throws a CancellationException instead of
                // returning null.
                val response = withTimeoutOrNull(request.timeoutMs) {
                    deferred.await()
                }
                if (response == null) {
                    logger.w(
                        TAG,
                        "command.await.timeout device=$virtualDeviceId session=$sessionId cmd=$waitForCmd timeoutMs=${request.timeoutMs}"
                    )
                } else {
                    logger.i(TAG, "command.await.complete device=$virtualDeviceId session=$sessionId cmd=$waitForCmd")
                }
                response
            } finally {
                // Clears the slot only if it still holds this call's deferred; handlePacket or
                // close may already have cleared it.
                if (pendingWaiter === deferred) {
                    pendingCmd = null
                    pendingWaiter = null
                }
            }
        }
    }

    override fun close() {
        // The first caller wins the CAS and runs cleanup; later callers block on closeCompleted,
        // so every close returns only after cleanup has run once.
        if (!closeStarted.compareAndSet(false, true)) {
            if (!closeCompleted.isCompleted) {
                runBlocking {
                    closeCompleted.await()
                }
            }
            return
        }
        try {
            running.set(false)
            pendingWaiter?.cancel()
            pendingWaiter = null
            pendingCmd = null
            // readLoop does not suspend, so cancellation only flips scope.isActive; the loop exits
            // at its next check, within roughly one 10 ms read.
            readLoopJob?.cancel()
            // Bounded join: 超时后继续清理回调。
            val joined = runBlocking {
                withTimeoutOrNull(CLOSE_WAIT_TIMEOUT_MS) {
                    readLoopClosed.await()
                }
            }
            if (joined == null) {
                logger.w(TAG, "cmdBus.close.waitTimeout device=$virtualDeviceId session=$sessionId parser=$parserId timeoutMs=$CLOSE_WAIT_TIMEOUT_MS")
            }
            readLoopJob = null
            // Unregistering after the wait keeps the callback in place until the loop has normally
            // stopped decoding; after a timeout it is removed anyway.
            runCatching { LuPPCSParseTool.unregistCallback(parserId) }
                .onFailure { throwable ->
                    logger.w(TAG, "unregistCallback failed for $parserId", throwable)
                }
            logger.i(TAG, "cmdBus.close device=$virtualDeviceId session=$sessionId parser=$parserId")
            // Cancelling the scope last also drops any pending events.emit launched by
            // handlePacket.
            scope.cancel()
        } finally {
            closeCompleted.complete(Unit)
        }
    }

    /**
     * Feeds a packet straight into handlePacket, bypassing the parser and the device-id check.
     */
    fun handlePacketForTest(packet: PpcsCmdPacket) {
        handlePacket(packet)
    }

    private fun handlePacket(packet: PpcsCmdPacket) {
        // Drops packets once close has begun, including those passed in through
        // handlePacketForTest.
        if (!running.get()) return
        if (!scope.isActive) return
        if (shouldLogCmdEvent(packet)) {
            logger.d(TAG, "cmd.event device=$virtualDeviceId session=$sessionId cmd=${packet.cmd}")
        }
        val waiter = pendingWaiter
        // A blank cmd never matches. The waiter is cleared before completion, so a duplicate reply
        // is only broadcast; the matched packet is still emitted on events.
        if (packet.cmd.isNotBlank() && packet.cmd == pendingCmd && waiter?.isActive == true) {
            pendingCmd = null
            pendingWaiter = null
            waiter.complete(packet.response)
        }
        // With no subscribers, tryEmit succeeds and the packet is discarded.
        if (!events.tryEmit(packet)) {
            scope.launch {
                events.emit(packet)
            }
        }
    }

    private fun shouldLogCmdEvent(packet: PpcsCmdPacket): Boolean {
        val cmd = packet.cmd.ifBlank { "<blank>" }
        // Replies that a waiter is awaiting are always logged, bypassing the throttle.
        if (packet.cmd.isNotBlank() && packet.cmd == pendingCmd && pendingWaiter?.isActive == true) {
            return true
        }
        return synchronized(cmdEventLogLock) {
            val lastLoggedAt = lastCmdEventLogAtMs[cmd]
            // Other names are logged at most once per 60 s: logged at 10 000, suppressed at 50
            // 000, logged again at 70 000 with the timestamp updated.
            if (lastLoggedAt == null || packet.receivedAt - lastLoggedAt >= 60_000L) {
                lastCmdEventLogAtMs[cmd] = packet.receivedAt
                true
            } else {
                false
            }
        }
    }

    private fun readLoop() {
        // 单次分配缓冲区，循环中复用。
        val buffer = ByteArray(256 * 1024)

        while (running.get() && scope.isActive) {
            // Reset on each pass because PPCS_Read writes the byte count back into this slot,
            // which is read as readSize.
            val bufferSize = intArrayOf(buffer.size)
            val ret = PPCS_APIs.PPCS_Read(
                sessionId,
                1.toByte(),  // CMD channel
                buffer,
                bufferSize,
                10  // 10ms timeout
            )
            val readSize = bufferSize[0]

            // A timeout only means no data arrived in the 10 ms window, so the loop continues; any
            // other code ends the loop, and the failure event is emitted only if close has not
            // begun.
            if (ret != PPCS_APIs.ERROR_PPCS_SUCCESSFUL && ret != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                if (running.get()) {
                    logger.w(TAG, "PPCS_Read(cmd) failed ret=$ret session=$sessionId")
                    transportEvents.tryEmit(PpcsSessionTransportEvent.CommandReadFailed(ret))
                }
                break
            }

            if (readSize > 0 && running.get() && scope.isActive) {
                // 三重 guard：close() 后不再解码
                val dataBytes = buffer.copyOf(readSize)
                if (running.get() && scope.isActive) {
                    runCatching {
                        if (running.get() && scope.isActive) {
                            // Decoded commands come back through the callback registered under the
                            // same parserId.
                            LuPPCSParseTool.decodeCmdData(parserId, dataBytes, readSize)
                        }
                    }.onFailure { throwable ->
                        if (shouldLogDecodeCmdError(parserId)) {
                            logger.w(TAG, "decodeCmdData failed for $parserId", throwable)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if this decodeCmdData error should be logged, throttled per parserId
     * within [DECODE_CMD_ERROR_LOG_THROTTLE_MS].
     */
    private fun shouldLogDecodeCmdError(parserId: String): Boolean {
        // Passes elapsedRealtime, a monotonic clock, as the current time for the throttle window.
        return decodeCmdErrorThrottle.shouldLog(parserId, SystemClock.elapsedRealtime())
    }
}
