/*
 * Asks the session manager for a session using a device id, a password and a warm-reuse flag, and
 * turns the answer into a preview result. On success it returns the lease together with the work
 * mode, plus the sample rate, audio type and device type read from the lease's login response. On
 * failure the session state is mapped twice, into a failure reason and an optional observed
 * status. Any state outside the five listed maps to Unknown with no status.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

class LivePreviewSessionOpener(
    private val sessionManager: PpcsSessionManager
) {
    /**
     * Suspends until acquireSession returns. By default it allows warm session reuse and uses the
     * Preview purpose.
     */
    suspend fun connectForPreview(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean = true,
        purpose: PpcsSessionPurpose = PpcsSessionPurpose.Preview
    ): LivePreviewSessionOpenResult {
        return when (
            val result = sessionManager.acquireSession(
                request = PpcsSessionConnectRequest(
                    virtualDeviceId = virtualDeviceId,
                    password = password,
                    allowWarmSessionReuse = allowWarmSessionReuse
                ),
                purpose = purpose
            )
        ) {
            is PpcsSessionAcquireResult.Success -> {
                // The audio and device values are read from lease.loginResponse and set next to
                // the lease, so callers get them without opening it.
                LivePreviewSessionOpenResult.Success(
                    lease = result.lease,
                    workMode = result.lease.workMode,
                    sampleRate = result.lease.loginResponse.sampleRate,
                    audioType = result.lease.loginResponse.audioType,
                    deviceType = result.lease.loginResponse.deviceType
                )
            }

            is PpcsSessionAcquireResult.Failure -> {
                // The reason and the status come from the same state. For example, Offline gives
                // Offline for both, while an unlisted state gives Unknown and null.
                LivePreviewSessionOpenResult.Failure(
                    reason = result.state.toFailureReason(),
                    observedStatus = result.state.toObservedStatus()
                )
            }
        }
    }

    /**
     * The else branch catches every state without its own case, so new manager states fall back to
     * Unknown.
     */
    private fun PpcsSessionState.toFailureReason(): LivePreviewSessionOpenFailureReason {
        return when (this) {
            PpcsSessionState.PasswordError -> LivePreviewSessionOpenFailureReason.PasswordError
            PpcsSessionState.InvalidId -> LivePreviewSessionOpenFailureReason.InvalidId
            PpcsSessionState.Offline -> LivePreviewSessionOpenFailureReason.Offline
            PpcsSessionState.ConnectOver -> LivePreviewSessionOpenFailureReason.ConnectOver
            PpcsSessionState.Denied -> LivePreviewSessionOpenFailureReason.Denied
            else -> LivePreviewSessionOpenFailureReason.Unknown
        }
    }

    /**
     * Returns null instead of a fallback value, so a null observedStatus marks a state with no
     * matching status.
     */
    private fun PpcsSessionState.toObservedStatus(): LivePreviewObservedStatus? {
        return when (this) {
            PpcsSessionState.PasswordError -> LivePreviewObservedStatus.PasswordError
            PpcsSessionState.InvalidId -> LivePreviewObservedStatus.InvalidId
            PpcsSessionState.Offline -> LivePreviewObservedStatus.Offline
            PpcsSessionState.ConnectOver -> LivePreviewObservedStatus.ConnectOver
            PpcsSessionState.Denied -> LivePreviewObservedStatus.Denied
            else -> null
        }
    }
}
