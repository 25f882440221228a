/*
 * Disconnects a virtual device's session if it is idle and returns a Boolean outcome.
 */
package com.pelvivio.look_cam.ppcs.session

interface PpcsIdleSessionController {
    suspend fun disconnectIfIdle(virtualDeviceId: String): Boolean
}
