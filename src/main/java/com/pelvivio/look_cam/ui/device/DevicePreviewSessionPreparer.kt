/*
 * Loads a device's detail and then acquires a Preview-purpose PPCS session lease for it. The
 * result is one DevicePreviewSessionPreparation case. A successful acquire yields Ready or
 * DefaultPassword, both carrying the lease. A failed acquire is mapped from PpcsSessionState to
 * DeviceStatus and then to a user message. Repository errors stop the flow before any session is
 * attempted.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * Prepares the device preview session.
 *
 * The preparer loads the device detail, acquires the PPCS session and maps the
 * outcome to UI messages and the checked status.
 */
class DevicePreviewSessionPreparer(
    private val deviceRepository: DeviceRepository,
    private val sessionManager: PpcsSessionManager,
) {
    /** Resolves the latest detail and acquires the preview PPCS lease. */
    suspend fun prepare(
        deviceId: String,
        skipDefaultPasswordPrompt: Boolean,
    ): DevicePreviewSessionPreparation {
        val trimmedId = deviceId.trim()
        // The lookup uses the trimmed id, and everything after it uses detail.deviceId. A load
        // error returns Invalid with the repository's message and a null checkedStatus.
        val detail = when (val result = deviceRepository.loadDeviceDetail(trimmedId)) {
            is AppResult.Success -> result.data
            is AppResult.Error -> return DevicePreviewSessionPreparation.Invalid(result.message)
        }
        // allowWarmSessionReuse lets the manager hand back an existing session for this device
        // instead of always opening a new one.
        val request = PpcsSessionConnectRequest(
            virtualDeviceId = detail.deviceId,
            password = detail.password,
            allowWarmSessionReuse = true,
        )
        return when (val acquired = sessionManager.acquireSession(request, PpcsSessionPurpose.Preview)) {
            is PpcsSessionAcquireResult.Success -> {
                // Passing skipDefaultPasswordPrompt as true forces Ready even when the stored
                // password matches the default.
                val shouldPromptForDefaultPassword =
                    !skipDefaultPasswordPrompt && shouldPromptForDefaultPassword(detail)
                if (shouldPromptForDefaultPassword) {
                    DevicePreviewSessionPreparation.DefaultPassword(detail, acquired.lease)
                } else {
                    DevicePreviewSessionPreparation.Ready(detail, acquired.lease)
                }
            }

            is PpcsSessionAcquireResult.Failure -> {
                // Only five failure states map to a DeviceStatus. Any other state gives null and
                // falls back to the generic operation-failed message with no checked status.
                val status = acquired.state.toDeviceStatusOrNull()
                when {
                    status == null -> DevicePreviewSessionPreparation.Invalid(
                        UiText.Resource(R.string.global_operation_failed),
                    )
                    // PasswordError keeps the detail but has no lease. Every other mapped status
                    // becomes Invalid with a status-specific message.
                    status == DeviceStatus.PasswordError -> DevicePreviewSessionPreparation.PasswordError(detail, status)
                    else -> DevicePreviewSessionPreparation.Invalid(messageForStatus(detail, status), status)
                }
            }
        }
    }

    /**
     * The password is trimmed before comparing, so " 123456 " counts as the default. A true
     * suppressDefaultPasswordPrompt still disables the prompt.
     */
    private fun shouldPromptForDefaultPassword(detail: DeviceDetail): Boolean {
        return detail.password.trim() == DEFAULT_PASSWORD &&
            !detail.suppressDefaultPasswordPrompt
    }

    private fun messageForStatus(detail: DeviceDetail, status: DeviceStatus): UiText {
        return when (status) {
            DeviceStatus.PasswordError -> UiText.Resource(R.string.devlist_action_pwd_error)
            // An offline device is named by its alias, or by its deviceId when the alias is blank.
            DeviceStatus.Offline -> UiText.Resource(
                R.string.device_offline_tip_named,
                listOf(detail.alias.ifBlank { detail.deviceId }),
            )
            DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
            DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_connect_tip)
            DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
            DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
            DeviceStatus.Online -> UiText.Resource(R.string.device_status_online)
        }
    }

    /**
     * States absent from this mapping return null rather than a DeviceStatus.
     */
    private fun PpcsSessionState.toDeviceStatusOrNull(): DeviceStatus? {
        return when (this) {
            PpcsSessionState.PasswordError -> DeviceStatus.PasswordError
            PpcsSessionState.ConnectOver -> DeviceStatus.ConnectOver
            PpcsSessionState.InvalidId -> DeviceStatus.InvalidId
            PpcsSessionState.Offline -> DeviceStatus.Offline
            PpcsSessionState.Denied -> DeviceStatus.Denied
            else -> null
        }
    }

    private companion object {
        const val DEFAULT_PASSWORD: String = "123456"
    }
}
