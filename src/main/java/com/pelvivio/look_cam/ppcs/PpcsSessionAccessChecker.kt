/*
 * Checks whether a PPCS device can be reached and logged into by acquiring a session lease from
 * the session manager and reporting the outcome as an access state. checkAccess is a thin wrapper
 * over checkAccessDetail. checkAccessDetail validates the id, asks for a session, and maps any
 * failure through mapState. On success it can fetch device info while the lease is still held. It
 * then returns Ready with the lease's login data and releases the lease in every path that
 * acquired one.
 */
package com.pelvivio.look_cam.ppcs

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfo
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * 不引入 UI / ViewModel 依赖，仅桥接到 [PpcsSessionManager]。
 */
class PpcsSessionAccessChecker(
    private val sessionManager: PpcsSessionManager,
    private val logger: Logger
) : PpcsAccessChecker {

    /**
     * Always calls checkAccessDetail with loadDeviceInfo set to false, so no device-info request
     * is ever sent from here.
     */
    override suspend fun checkAccess(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean,
        purpose: PpcsSessionPurpose
    ): PpcsAccessResult {
        val result = checkAccessDetail(
            virtualDeviceId = virtualDeviceId,
            password = password,
            allowWarmSessionReuse = allowWarmSessionReuse,
            purpose = purpose,
            loadDeviceInfo = false
        )
        // The arguments are positional, so their order must match the PpcsAccessResult
        // constructor. The detail result's deviceInfo has no slot here and is dropped.
        return PpcsAccessResult(
            result.state,
            result.errorCode,
            result.loginResponse,
            result.openedNewSession,
            result.loginDevExecuted
        )
    }

    override suspend fun checkAccessDetail(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean,
        purpose: PpcsSessionPurpose,
        loadDeviceInfo: Boolean
    ): PpcsAccessDetailResult {
        // Trimming comes before the blank check. An id of "  " becomes "", so the method returns
        // InvalidId without calling the session manager. The trimmed id is the one used for both
        // the acquire and the getDevInfo calls.
        val deviceId = virtualDeviceId.trim()
        if (deviceId.isBlank()) {
            logger.w(TAG, "checkAccess.invalid device=<blank>")
            return PpcsAccessDetailResult(state = PpcsAccessState.InvalidId)
        }
        logger.i(
            TAG,
            "checkAccess.start device=$deviceId purpose=$purpose allowWarmReuse=$allowWarmSessionReuse loadDeviceInfo=$loadDeviceInfo"
        )

        val acquireResult = sessionManager.acquireSession(
            request = PpcsSessionConnectRequest(
                virtualDeviceId = deviceId,
                password = password,
                allowWarmSessionReuse = allowWarmSessionReuse
            ),
            purpose = purpose
        )
        // A Failure returns early. No lease exists in that case, so the try/finally below only
        // guards leases that were actually acquired.
        val lease = when (acquireResult) {
            is PpcsSessionAcquireResult.Success -> acquireResult.lease
            is PpcsSessionAcquireResult.Failure -> {
                val mapped = mapState(acquireResult.state)
                logger.w(
                    TAG,
                    "checkAccess.failure device=$deviceId purpose=$purpose allowWarmReuse=$allowWarmSessionReuse sessionState=${acquireResult.state} mapped=$mapped"
                )
                return PpcsAccessDetailResult(state = mapped)
            }
        }

        // The lease is always released; errors while closing it are ignored.
        try {
            var deviceInfo: PpcsGetDevInfoResponse? = null
            // Device info is best effort. Any result other than Success leaves deviceInfo null,
            // and the check still reports Ready.
            if (loadDeviceInfo) {
                // This request is made before the finally block closes the lease, so it runs while
                // the acquired session is still leased.
                val deviceInfoResult = sessionManager.getDevInfo(
                    virtualDeviceId = deviceId,
                    request = PpcsGetDevInfoRequest()
                )
                if (deviceInfoResult is PpcsTypedCommandResult.Success) {
                    deviceInfo = deviceInfoResult.value
                    logger.d(
                        TAG,
                        "checkAccess.getDevInfo device=$deviceId info=$deviceInfo"
                    )
                }
            }
            logger.i(
                TAG,
                "checkAccess.success device=$deviceId state=Ready purpose=${lease.purpose} reused=${lease.reused} deviceType=${lease.loginResponse.deviceType} timeStatus=${lease.loginResponse.timeStatus} loadDeviceInfo=$loadDeviceInfo"
            )
            // openedNewSession and loginDevExecuted are copied from the lease, so callers can tell
            // a fresh login from a reused warm session.
            return PpcsAccessDetailResult(
                state = PpcsAccessState.Ready,
                loginResponse = lease.loginResponse,
                deviceInfo = deviceInfo,
                openedNewSession = lease.openedNew,
                loginDevExecuted = lease.loginDevExecuted
            )
        } finally {
            runCatching { lease.close() }
        }
    }

    /**
     * Only five session states have a direct counterpart. Every other PpcsSessionState collapses
     * to UnknownError, so adding a new session state needs a branch here to keep its meaning.
     */
    private fun mapState(state: PpcsSessionState): PpcsAccessState {
        return when (state) {
            PpcsSessionState.PasswordError -> PpcsAccessState.PasswordError
            PpcsSessionState.ConnectOver -> PpcsAccessState.ConnectOver
            PpcsSessionState.InvalidId -> PpcsAccessState.InvalidId
            PpcsSessionState.Denied -> PpcsAccessState.Denied
            PpcsSessionState.Offline -> PpcsAccessState.Offline
            else -> PpcsAccessState.UnknownError
        }
    }

    private companion object {
        /**
         * This tag is shared by every log call in this class.
         */
        private const val TAG = "PpcsAccessChecker"
    }
}
