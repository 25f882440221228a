/*
 * Creates a new PpcsSessionCmdBusImpl on every call. All buses from one factory share its logger
 * and command executor, while the device, session and parser IDs are supplied per call.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.log.Logger

class PpcsSessionCmdBusFactoryImpl(
    private val logger: Logger,
    private val commandExecutor: PpcsCommandExecutor
) : PpcsSessionCmdBusFactory {
    override fun create(virtualDeviceId: String, sessionId: Int, parserId: String): PpcsSessionCmdBus {
        return PpcsSessionCmdBusImpl(
            logger = logger,
            commandExecutor = commandExecutor,
            virtualDeviceId = virtualDeviceId,
            sessionId = sessionId,
            parserId = parserId
        )
    }
}
