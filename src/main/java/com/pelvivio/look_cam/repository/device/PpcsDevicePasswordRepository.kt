/*
 * Changes a device's password in two steps. It first sends ModifyPwd to the device inside a
 * config-write lease with retry. Only after the device accepts does it save the new password to
 * the stored device record. Start, completion and failure are logged around the whole call.
 * Failures from the device command, the detail lookup or the record update all come back as
 * AppResult.Error.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsModifyPasswordRequest
import com.pelvivio.look_cam.ppcs.protocol.config.modifyPasswordLogged
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

class PpcsDevicePasswordRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager,
    private val deviceRepository: DeviceRepository,
) : BaseRepository(), DevicePasswordRepository {
    /**
     * A blank id is rejected before anything is logged or any session is used. The id is trimmed
     * and that trimmed form is used for every later call.
     */
    override suspend fun changePassword(
        deviceId: String,
        oldPassword: String,
        newPassword: String,
    ): AppResult<Unit> {
        val safeDeviceId = deviceId.trim()
        if (safeDeviceId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_invalid_device),
            )
        }
        logger.logConfigWriteStart(TAG, "password.change", safeDeviceId)
        return safeCallResult {
            val request = PpcsModifyPasswordRequest(oldPassword = oldPassword, newPassword = newPassword)
            // The lease authenticates with oldPassword, because the device has not yet switched to
            // the new one.
            sessionManager.withConfigWriteLeaseRetry(
                logger = logger,
                tag = TAG,
                operation = "password.change",
                deviceId = safeDeviceId,
                password = oldPassword,
                mapConnectFailure = ::mapConnectFailure,
            ) {
                // Passwords are logged only as the redacted summary string, never as values.
                when (val result = sessionManager.modifyPasswordLogged(
                    logger = logger,
                    tag = TAG,
                    operation = "password.change.modifyPwd",
                    deviceId = safeDeviceId,
                    request = request,
                    requestSummary = "oldPwd=<redacted> newPwd=<redacted>",
                )) {
                    is PpcsTypedCommandResult.Success -> {
                        // The call can succeed at the transport level yet still be refused by the
                        // device; only a device result of 0 counts as accepted.
                        if (result.value.result != 0) {
                            logger.w(TAG, "ModifyPwd failed: device=$safeDeviceId result=${result.value.result}", null)
                            return@withConfigWriteLeaseRetry AppResult.Error(
                            message = UiText.Resource(R.string.dev_setting_acc_pwd_fail),
                            )
                        }
                    }
                    is PpcsTypedCommandResult.NotConnected -> return@withConfigWriteLeaseRetry AppResult.Error(
                        code = 48101,
                        message = UiText.Resource(R.string.dev_setting_acc_pwd_fail),
                    )
                    is PpcsTypedCommandResult.Timeout -> return@withConfigWriteLeaseRetry AppResult.Error(
                        code = 48101,
                        message = UiText.Resource(R.string.dev_setting_acc_pwd_fail),
                    )
                    is PpcsTypedCommandResult.DecodeFailed -> return@withConfigWriteLeaseRetry AppResult.Error(
                        message = UiText.Resource(R.string.dev_setting_acc_pwd_fail),
                    )
                }
                // The detail is loaded only to get the current alias, since updateDevice takes
                // alias and password together. Without it, the alias could change. If this lookup
                // or the update fails, the error is returned even though the device has already
                // accepted the new password.
                when (val detail = deviceRepository.loadDeviceDetail(safeDeviceId)) {
                    is AppResult.Success -> when (val update = deviceRepository.updateDevice(
                        deviceId = safeDeviceId,
                        alias = detail.data.alias,
                        password = newPassword,
                    )) {
                        is AppResult.Success -> AppResult.Success(Unit)
                        is AppResult.Error -> update
                    }
                    is AppResult.Error -> detail
                }
            }
        }.also { result ->
            when (result) {
                is AppResult.Success -> logger.logConfigWriteComplete(TAG, "password.change", safeDeviceId)
                is AppResult.Error -> logger.logConfigWriteFailed(TAG, "password.change", safeDeviceId, result)
            }
        }
    }

    /**
     * Connection-state failures use the shared default message, not the password-specific one.
     */
    private fun mapConnectFailure(state: PpcsSessionState): UiText = defaultConfigConnectFailureMessage(state)

    private companion object {
        // Gives this repository's log lines their own tag, separate from the maintenance
        // repository's.
        const val TAG = "PpcsDevicePasswordRepo"
    }
}
