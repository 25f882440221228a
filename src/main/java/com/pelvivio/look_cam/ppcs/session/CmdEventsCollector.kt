/*
 * Converts each raw command packet from the bus into a typed command event and re-emits it on the
 * session's cmdEvents flow, in arrival order.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.protocol.toTypedCmdEvent
import kotlinx.coroutines.flow.FlowCollector

internal class CmdEventsCollector(
    private val session: PpcsSessionManagerImpl.ManagedSession,
) : FlowCollector<PpcsCmdPacket> {
    override suspend fun emit(value: PpcsCmdPacket) {
        session.cmdEvents.emit(value.toTypedCmdEvent())
    }
}
