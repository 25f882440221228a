/*
 * Collects a session's command-bus transport event flow and passes each event to a
 * TransportEventCollector bound to the expected session id and device. The call suspends until the
 * flow completes or the coroutine is cancelled.
 */
package com.pelvivio.look_cam.ppcs.session

/** 监听 cmdBus 的 transport 事件，交给 [TransportEventCollector] 处理。 */
internal suspend fun PpcsSessionManagerImpl.startCmdBusTransportBridge(
    bus: PpcsSessionCmdBus,
    session: PpcsSessionManagerImpl.ManagedSession,
    expectedSessionId: Int,
    virtualDeviceId: String,
) {
    bus.transportEvents().collect(
        TransportEventCollector(
            session = session,
            bus = bus,
            expectedSessionId = expectedSessionId,
            manager = this@startCmdBusTransportBridge,
            virtualDeviceId = virtualDeviceId,
        )
    )
}
