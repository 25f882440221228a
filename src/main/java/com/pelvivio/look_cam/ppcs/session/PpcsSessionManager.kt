/*
 * Declares the per-device session lifecycle, keyed by virtual device id. State and work mode are
 * exposed as StateFlows, connect and disconnect open and close the link, and commands and typed
 * command events travel over it. acquireSession is the one method with a body. It wraps a
 * successful connect in a lease whose close disconnects only when that connect opened a new
 * session, so closing a lease over a reused session leaves the link up. Device-level writes return
 * the protocol's command result type rather than the session one.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandResult as PpcsWriteResult
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 设备级会话生命周期接口。
 */
interface PpcsSessionManager {
    fun state(virtualDeviceId: String): StateFlow<PpcsSessionState>
    fun workMode(virtualDeviceId: String): StateFlow<PpcsWorkMode>

    suspend fun connect(request: PpcsSessionConnectRequest): PpcsSessionConnectResult

    suspend fun disconnect(virtualDeviceId: String)

    /**
     * 按指定功能申请会话租约。
     */
    suspend fun acquireSession(
        request: PpcsSessionConnectRequest,
        purpose: PpcsSessionPurpose,
    ): PpcsSessionAcquireResult {
        // A failed connect passes its state through unchanged. A successful one becomes an
        // anonymous lease that copies the result's fields.
        return when (val result = connect(request)) {
            is PpcsSessionConnectResult.Success -> PpcsSessionAcquireResult.Success(
                object : PpcsSessionLease {
                    // Makes close one-shot: only the call that flips false to true can disconnect,
                    // and any repeat or concurrent call returns at once.
                    private val released = AtomicBoolean(false)

                    // Trimmed, so the id later handed to disconnect has no surrounding whitespace;
                    // for example, " abc " becomes "abc".
                    override val virtualDeviceId: String = request.virtualDeviceId.trim()
                    override val sessionId: Int = result.sessionId
                    override val purpose: PpcsSessionPurpose = purpose
                    override val workMode: PpcsWorkMode = result.workMode
                    override val loginResponse: PpcsLoginDevResponse = result.loginResponse
                    override val openedNew: Boolean = result.openedNew
                    override val loginDevExecuted: Boolean = result.loginDevExecuted

                    override suspend fun close() {
                        if (!released.compareAndSet(false, true)) return
                        // 只有本租约新建的会话才在释放时断开。
                        if (openedNew) disconnect(virtualDeviceId)
                    }
                },
            )
            is PpcsSessionConnectResult.Failure -> PpcsSessionAcquireResult.Failure(result.state)
        }
    }

    suspend fun reconnect(virtualDeviceId: String): PpcsSessionConnectResult

    suspend fun sendCommand(request: PpcsCommandRequest): PpcsCommandResult

    fun cmdEvents(virtualDeviceId: String): Flow<PpcsTypedCmdEvent>

    /** Sets the device clock to this phone's local time (AppointDev state 3). */
    suspend fun setBaseTime(virtualDeviceId: String, timezoneHours: Int): PpcsWriteResult

    /** AppointDev with [state]: 1 reboots, 2 restores factory settings. */
    suspend fun sendAppointDev(virtualDeviceId: String, state: Int): PpcsWriteResult

    /** Wipes the device (selfDestruct). */
    suspend fun deleteFormatting(virtualDeviceId: String): PpcsWriteResult

    suspend fun setImei(virtualDeviceId: String, imei: String): PpcsWriteResult
}

/** 默认 5 分钟。 */
const val DEFAULT_WARM_SESSION_TTL_MS: Long = 5 * 60 * 1_000L
