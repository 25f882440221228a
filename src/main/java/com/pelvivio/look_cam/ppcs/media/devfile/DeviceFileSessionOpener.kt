/*
 * Opens a device-file session by asking the PPCS session manager for a session tagged with the
 * DeviceFile purpose, then converts the manager's result into DeviceFileSessionOpenResult. Success
 * passes the lease through unchanged, while a failure is narrowed from its session state to a
 * failure reason.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

class DeviceFileSessionOpener(private val sessionManager: PpcsSessionManager) {

    /**
     * allowWarmSessionReuse defaults to true and goes straight into the connect request; whether a
     * warm session is actually reused is decided by the session manager.
     */
    suspend fun connect(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean = true,
    ): DeviceFileSessionOpenResult {
        val result = sessionManager.acquireSession(
            PpcsSessionConnectRequest(
                virtualDeviceId = virtualDeviceId,
                password = password,
                allowWarmSessionReuse = allowWarmSessionReuse,
            ),
            purpose = PpcsSessionPurpose.DeviceFile,
        )

        return when (result) {
            is PpcsSessionAcquireResult.Success -> DeviceFileSessionOpenResult.Success(result.lease)
            is PpcsSessionAcquireResult.Failure -> DeviceFileSessionOpenResult.Failure(mapReason(result.state))
        }
    }

    /**
     * Only four states map to named reasons; every other state reaches the else branch and becomes
     * Unknown.
     */
    private fun mapReason(state: PpcsSessionState): DeviceFileSessionOpenFailureReason {
        return when (state) {
            PpcsSessionState.PasswordError -> DeviceFileSessionOpenFailureReason.PasswordError
            PpcsSessionState.InvalidId -> DeviceFileSessionOpenFailureReason.InvalidId
            PpcsSessionState.Offline -> DeviceFileSessionOpenFailureReason.Offline
            PpcsSessionState.ConnectOver -> DeviceFileSessionOpenFailureReason.ConnectOver
            else -> DeviceFileSessionOpenFailureReason.Unknown
        }
    }
}
