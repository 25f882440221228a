/*
 * Opens a PPCS configuration session to a device over its access point and reports the outcome as
 * an AppResult. connect wraps sessionManager.connect in a 15-second timeout with a fixed LAN
 * search mode. It maps success, a failure state, a timeout and any other throwable to results,
 * while plain cancellation is logged and rethrown. cancel asks the session manager to drop the
 * configuration session for the same trimmed id, but only if it is idle.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class PpcsApDeviceProvisioningRepository(
    private val sessionManager: PpcsSessionManager,
    private val logger: Logger
) : ApDeviceProvisioningRepository {

    override suspend fun connect(deviceId: String, password: String): AppResult<Unit> {
        val trimmedDeviceId = deviceId.trim()
        // A blank id fails at once without touching the session manager.
        if (trimmedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        return try {
            logger.i(TAG, "apProvision.connect.start device=$trimmedDeviceId lanSearch=$AP_LAN_SEARCH")
            when (
                val result = withTimeout(AP_CONNECT_TIMEOUT_MS) {
                    sessionManager.connect(
                        PpcsSessionConnectRequest(
                            trimmedDeviceId,
                            password,
                            AP_LAN_SEARCH,
                            false
                        )
                    )
                }
            ) {
                is PpcsSessionConnectResult.Success -> {
                    logger.i(TAG, "apProvision.connect.complete device=$trimmedDeviceId")
                    AppResult.Success(Unit)
                }
                is PpcsSessionConnectResult.Failure -> {
                    logger.w(
                        TAG,
                        "apProvision.connect.failed device=$trimmedDeviceId state=${result.state}"
                    )
                    // The message is chosen from the failure state reported by the session
                    // manager.
                    AppResult.Error(message = defaultConfigConnectFailureMessage(result.state))
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            logger.w(
                TAG,
                "apProvision.connect.timeout device=$trimmedDeviceId timeoutMs=$AP_CONNECT_TIMEOUT_MS"
            )
            AppResult.Error(message = UiText.Resource(R.string.add_menu_ap_connect_failed))
        } catch (cancellation: CancellationException) {
            logger.i(TAG, "apProvision.connect.cancelled device=$trimmedDeviceId")
            throw cancellation
        } catch (throwable: Throwable) {
            logger.e(TAG, "apProvision.connect.error device=$trimmedDeviceId", throwable)
            AppResult.Error(message = UiText.Resource(R.string.add_menu_ap_connect_failed))
        }
    }

    override suspend fun cancel(deviceId: String) {
        val trimmedDeviceId = deviceId.trim()
        // Blank ids are ignored, matching the check in connect.
        if (trimmedDeviceId.isBlank()) return
        logger.i(TAG, "apProvision.connect.cancel device=$trimmedDeviceId")
        sessionManager.disconnectConfigSessionIfIdle(trimmedDeviceId)
    }

    private companion object {
        private const val TAG = "ApProvisionRepo"

        // LAN search mode used when connecting to a device over its access point.
        private const val AP_LAN_SEARCH: Byte = 63
        /**
         * 15 seconds, the limit for a whole connect attempt including session setup.
         */
        private const val AP_CONNECT_TIMEOUT_MS = 15_000L
    }
}
