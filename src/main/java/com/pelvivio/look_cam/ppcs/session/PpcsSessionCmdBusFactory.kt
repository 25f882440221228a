/*
 * Builds a command bus bound to one device ID, session ID and parser ID.
 */
package com.pelvivio.look_cam.ppcs.session

interface PpcsSessionCmdBusFactory {
    fun create(virtualDeviceId: String, sessionId: Int, parserId: String): PpcsSessionCmdBus
}
