/*
 * Closes a managed session on a transport failure from its command bus, but only while that bus
 * and session id are still current. Each event is handled under lifecycleMutex, so the checks and
 * the teardown never overlap with other code that holds the same lock.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.log.Logger
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
     * 在 lifecycleMutex 下处理 transport 失败事件：仅当 session 仍持有同一个 cmdBus 且
     * sessionId 未变时，才关闭会话并把状态置为 Offline。
     */
    internal class TransportEventCollector(
        private val session: PpcsSessionManagerImpl.ManagedSession,
        private val bus: PpcsSessionCmdBus,
        private val expectedSessionId: Int,
        private val manager: PpcsSessionManagerImpl,
        private val virtualDeviceId: String,
    ) : FlowCollector<PpcsSessionTransportEvent> {
        override suspend fun emit(value: PpcsSessionTransportEvent) {
            session.lifecycleMutex.withLock {
                val currentBus = session.cmdBus ?: return
                // Compares by identity: a collector left over from a replaced bus drops its
                // events.
                if (currentBus !== bus) return
                val currentId = session.sessionId ?: return
                // Example: a collector created for id 7 sees the session on id 8, so it drops the
                // event and leaves the newer session untouched.
                if (currentId != expectedSessionId) return
                manager.logger.w(
                    "PpcsSessionManager",
                    "cmdBus.transport.failed device=$virtualDeviceId " +
                        "session=$expectedSessionId event=$value",
                )
                // This only drops the reference; the job running this collector is not cancelled
                // here.
                session.cmdBusTransportBridgeJob = null
                manager.closeSession(session)
                // The state is reset only after closeSession returns, so Offline is published
                // after the close has finished.
                session.workMode.value = PpcsWorkMode.Unknown
                session.state.value = PpcsSessionState.Offline
            }
        }
    }
