/*
 * events streams command packets, and execute awaits a response that may be null. send returns a
 * Boolean, and transportEvents defaults to an empty flow unless overridden.
 */
package com.pelvivio.look_cam.ppcs.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * 会话级别的 CMD Bus。
 */
interface PpcsSessionCmdBus {
    fun events(): Flow<PpcsCmdPacket>
    fun transportEvents(): Flow<PpcsSessionTransportEvent> = emptyFlow()
    suspend fun execute(request: PpcsCommandRequest): PpcsCommandResponse?
    suspend fun send(request: PpcsCommandRequest): Boolean
    fun close()
}
