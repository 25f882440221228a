/*
 * Decides whether a device may be previewed, used as a filter, refreshed or edited. Each entry
 * point first loads the device detail from the repository and turns a failed load into an Invalid,
 * Inaccessible or Blocked result carrying the repository's message. Depending on the caller, it
 * then weighs a status the screen already shows, a status fetched from the repository, or a PPCS
 * access check. Non-ready statuses become user-facing UiText through messageForStatus. Preview
 * results also flag a stored password equal to DEFAULT_PASSWORD.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsAccessState
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusFreshness
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus

/**
 * nowProvider is read only by the freshness check, so a fixed clock can be passed in to control
 * which displayed statuses count as fresh.
 */
class DeviceAccessValidator(
    private val deviceRepository: DeviceRepository,
    private val accessChecker: PpcsAccessChecker,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    // Makes no status call of its own; it trusts the status the caller already shows, within the
    // rules below.
    suspend fun validateForPreview(
        deviceId: String,
        currentStatus: DeviceStatus?,
        currentStatusUpdatedAtMs: Long = 0L
    ): DeviceAccessValidation {
        val detail = when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
            is AppResult.Success -> detailResult.data
            is AppResult.Error -> return DeviceAccessValidation.Invalid(detailResult.message)
        }
        // Any displayed status other than Online blocks preview at once, whether or not it is
        // fresh.
        val displayedBlockingStatus = currentStatus
            ?.takeIf { shouldBlockPreviewFromDisplayedStatus(it) }
        if (displayedBlockingStatus != null) {
            return detail.toPreviewValidation(displayedBlockingStatus)
        }

        // A non-blocking status is only trusted while it is still fresh.
        val matrixStatus = currentStatus?.takeIf { isCurrentStatusFresh(currentStatusUpdatedAtMs) }
        // A stale Online status becomes null, so the outcome rests on the password alone. For
        // example, a stale Online with a non-default password gives Ready without a status, not
        // Ready with Online.
        return detail.toPreviewValidation(matrixStatus)
    }

    suspend fun validateForLocalFilter(deviceId: String?): DeviceFilterAccessValidation {
        // Trimming first makes a null, empty or whitespace-only id all mean no filter.
        val normalizedDeviceId = deviceId?.trim().orEmpty()
        if (normalizedDeviceId.isBlank()) return DeviceFilterAccessValidation.AllDevices

        // Only checks that the detail loads; no status is fetched, so an offline device is still
        // Accessible here.
        return when (val detailResult = deviceRepository.loadDeviceDetail(normalizedDeviceId)) {
            is AppResult.Success -> DeviceFilterAccessValidation.Accessible(detailResult.data)
            is AppResult.Error -> DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detailResult.message
            )
        }
    }

    suspend fun validateForOnlineFilter(deviceId: String?): DeviceFilterAccessValidation {
        val normalizedDeviceId = deviceId?.trim().orEmpty()
        if (normalizedDeviceId.isBlank()) return DeviceFilterAccessValidation.AllDevices

        val detail = when (val detailResult = deviceRepository.loadDeviceDetail(normalizedDeviceId)) {
            is AppResult.Success -> detailResult.data
            is AppResult.Error -> return DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detailResult.message
            )
        }

        // A failed status request is reported as Offline by loadStatus, so this branch also covers
        // network errors.
        val status = loadStatus(normalizedDeviceId)
        if (status != DeviceStatus.Online) {
            return DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detail.messageForStatus(status)
            )
        }

        return DeviceFilterAccessValidation.Accessible(detail)
    }

    suspend fun validateForOnlineRetry(deviceId: String?): DeviceFilterAccessValidation {
        val normalizedDeviceId = deviceId?.trim().orEmpty()
        if (normalizedDeviceId.isBlank()) return DeviceFilterAccessValidation.AllDevices

        val detail = when (val detailResult = deviceRepository.loadDeviceDetail(normalizedDeviceId)) {
            is AppResult.Success -> detailResult.data
            is AppResult.Error -> return DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detailResult.message
            )
        }

        // Uses a live PPCS session check with the stored password, not the repository status, so a
        // wrong password shows up as PasswordError.
        val state = accessChecker.checkAccess(
            virtualDeviceId = detail.deviceId,
            password = detail.password,
            purpose = PpcsSessionPurpose.AccessCheck
        ).state
        return when (state) {
            PpcsAccessState.Ready -> DeviceFilterAccessValidation.Accessible(detail)
            PpcsAccessState.PasswordError -> DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detail.messageForStatus(DeviceStatus.PasswordError)
            )
            PpcsAccessState.ConnectOver -> DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detail.messageForStatus(DeviceStatus.ConnectOver)
            )
            PpcsAccessState.InvalidId -> DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detail.messageForStatus(DeviceStatus.InvalidId)
            )
            PpcsAccessState.Denied -> DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detail.messageForStatus(DeviceStatus.Denied)
            )
            // These three states share the named offline message, so the user cannot tell them
            // apart.
            PpcsAccessState.Offline,
            PpcsAccessState.NotInitialized,
            PpcsAccessState.UnknownError -> DeviceFilterAccessValidation.Inaccessible(
                deviceId = normalizedDeviceId,
                message = detail.messageForStatus(DeviceStatus.Offline)
            )
        }
    }

    suspend fun validateForRefresh(deviceId: String): DeviceAccessValidation {
        // The trimmed id is used for loading, and the status lookup then uses the deviceId from
        // the loaded detail.
        val detail = when (val detailResult = deviceRepository.loadDeviceDetail(deviceId.trim())) {
            is AppResult.Success -> detailResult.data
            is AppResult.Error -> return DeviceAccessValidation.Invalid(detailResult.message)
        }

        val status = loadStatus(detail.deviceId)
        // Statuses other than Online and PasswordError, including Connecting, end as Invalid with
        // their status message.
        return when (status) {
            DeviceStatus.PasswordError -> DeviceAccessValidation.PasswordError(detail, status)
            DeviceStatus.Online -> DeviceAccessValidation.Ready(detail, status)
            else -> DeviceAccessValidation.Invalid(detail.messageForStatus(status), status)
        }
    }

    suspend fun validateForOnlineRefresh(deviceId: String): DeviceAccessValidation {
        val detail = when (val detailResult = deviceRepository.loadDeviceDetail(deviceId.trim())) {
            is AppResult.Success -> detailResult.data
            is AppResult.Error -> return DeviceAccessValidation.Invalid(detailResult.message)
        }
        val status = loadStatus(detail.deviceId)
        // Unlike validateForRefresh, a password error still counts as Ready here, with the status
        // passed along so the caller can still see it.
        return if (status == DeviceStatus.Online || status == DeviceStatus.PasswordError) {
            DeviceAccessValidation.Ready(detail, status)
        } else {
            DeviceAccessValidation.Invalid(detail.messageForStatus(status), status)
        }
    }

    suspend fun validateForEdit(deviceId: String): DeviceEditAccessValidation {
        // Editing needs only a loadable detail; connectivity and password state are not checked.
        return when (val detailResult = deviceRepository.loadDeviceDetail(deviceId.trim())) {
            is AppResult.Success -> DeviceEditAccessValidation.Allowed(detailResult.data)
            is AppResult.Error -> DeviceEditAccessValidation.Blocked(detailResult.message)
        }
    }

    // The when has no else branch, so each DeviceStatus value needs its own case here.
    private fun DeviceDetail.messageForStatus(status: DeviceStatus): UiText = when (status) {
        DeviceStatus.PasswordError -> UiText.Resource(R.string.devlist_action_pwd_error)
        DeviceStatus.Online -> UiText.Resource(R.string.device_status_online)
        DeviceStatus.Offline -> namedOfflineMessage()
        DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
        DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_connect_tip)
        DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
        DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
    }

    private fun DeviceDetail.namedOfflineMessage(): UiText {
        // A blank alias falls back to the id. For example, alias "  " shows the deviceId, while
        // alias "Garage" shows "Garage".
        val name = alias.ifBlank { deviceId }
        return UiText.Resource(R.string.device_offline_tip_named, listOf(name))
    }

    // Every repository error maps to Offline rather than being passed up, so callers always get a
    // status.
    private suspend fun loadStatus(deviceId: String): DeviceStatus {
        return when (val statusResult = deviceRepository.checkDeviceStatus(deviceId)) {
            is AppResult.Success -> statusResult.data.toAccessValidationStatus()
            is AppResult.Error -> DeviceStatus.Offline
        }
    }

    // Both the timestamp and the clock are in milliseconds. A caller that leaves the default
    // timestamp of 0 passes that value on unchanged.
    private fun isCurrentStatusFresh(currentStatusUpdatedAtMs: Long): Boolean =
        DeviceStatusFreshness.isFresh(
            statusUpdatedAtMs = currentStatusUpdatedAtMs,
            nowMs = nowProvider()
        )

    // Written as an exhaustive when, not a bare comparison with Online, so any new status value
    // must be listed here.
    private fun shouldBlockPreviewFromDisplayedStatus(status: DeviceStatus): Boolean = when (status) {
        DeviceStatus.PasswordError,
        DeviceStatus.Offline,
        DeviceStatus.Connecting,
        DeviceStatus.ConnectOver,
        DeviceStatus.InvalidId,
        DeviceStatus.Denied -> true
        DeviceStatus.Online -> false
    }

    private fun DeviceDetail.toPreviewValidation(status: DeviceStatus?): DeviceAccessValidation {
        // The password is trimmed before the compare, so surrounding spaces still match. The
        // suppress flag turns the prompt off even when the password matches.
        val isDefaultPassword = password.trim() == DEFAULT_PASSWORD && !suppressDefaultPasswordPrompt
        return when (status) {
            // A null status means no trusted status, so only the password decides between
            // DefaultPassword and Ready.
            null -> if (isDefaultPassword) {
                DeviceAccessValidation.DefaultPassword(this)
            } else {
                DeviceAccessValidation.Ready(this)
            }
            DeviceStatus.PasswordError -> DeviceAccessValidation.PasswordError(this, status)
            DeviceStatus.Online -> if (isDefaultPassword) {
                DeviceAccessValidation.DefaultPassword(this, status)
            } else {
                DeviceAccessValidation.Ready(this, status)
            }
            else -> DeviceAccessValidation.Invalid(messageForStatus(status), status)
        }
    }

    private companion object {
        /**
         * Compared only in toPreviewValidation, and only against the trimmed stored password.
         */
        const val DEFAULT_PASSWORD = "123456"
    }
}
