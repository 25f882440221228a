/*
 * Runs the add-device screen: text edits and scan results update an AddDeviceUiState through
 * setState, and submit or submitLanDevice check the id and then call DeviceRepository.addDevice.
 * In 4G entry mode a scanned value is parsed, and an IMEI is turned into a device id through the
 * optional lookup repository. After an add succeeds, the expected network type and any IMEI/ICCID
 * stored by cacheScannedNetworkIdentity are written to repository caches. The review tracker is
 * then told a device exists, and the state sets finish. Submit work and scan work go through
 * launchSingleFlight, each with its own SingleFlightAction.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.ImeiDeviceLookupRepository
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight

class AddDeviceViewModel(
    private val repository: DeviceRepository,
    private val imeiLookupRepository: ImeiDeviceLookupRepository? = null,
    private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker
) : BaseViewModel<AddDeviceUiState>(AddDeviceUiState()) {

    /**
     * Both submit and submitLanDevice share this action, while IMEI lookups use scanAction, so a
     * lookup and a submit are keyed apart.
     */
    private val submitAction = SingleFlightAction()
    private val scanAction = SingleFlightAction()
    /**
     * These three are filled only by cacheScannedNetworkIdentity with a non-blank device id, and
     * cleared only after the identity cache update succeeds; empty strings mean nothing is
     * pending.
     */
    private var pendingScannedDeviceId: String = ""
    private var pendingScannedImei: String = ""
    private var pendingScannedIccid: String = ""

    /**
     * The title depends only on whether the mode is FourG; every other mode gets the online menu
     * title.
     */
    fun setEntryMode(mode: AddDeviceEntryMode) {
        setState {
            it.copy(
                entryMode = mode,
                title = UiText.Resource(
                    if (mode == AddDeviceEntryMode.FourG) R.string.add_menu_4g else R.string.add_menu_online
                )
            )
        }
    }

    fun onDeviceIdChanged(value: String) {
        setState { it.copy(deviceId = value, deviceIdError = null) }
    }

    fun onAliasChanged(value: String) {
        setState { it.copy(alias = value) }
    }

    fun onPasswordChanged(value: String) {
        setState { it.copy(password = value, passwordError = null) }
    }

    /**
     * Outside FourG mode the trimmed text is used directly as the device id. In FourG mode the
     * parser decides: only an IMEI payload triggers a lookup, and a Raw or unparsed (null) value
     * falls back to the trimmed text.
     */
    fun onScanResult(rawValue: String) {
        val normalized = rawValue.trim()
        if (normalized.isBlank()) {
            return
        }
        if (uiState.value.entryMode != AddDeviceEntryMode.FourG) {
            applyScannedDeviceId(normalized)
            return
        }
        when (val payload = AddDeviceScanPayloadParser.parse(normalized)) {
            is AddDeviceScanPayload.DeviceId -> {
                applyScannedDeviceId(payload.value)
            }
            is AddDeviceScanPayload.Imei -> {
                launchSingleFlight(viewModelScope, scanAction) {
                    setState { it.copy(isSubmitting = true) }
                    // With no lookup repository, the result becomes a generic operation-failed
                    // error, so the user sees a toast instead of a silent no-op.
                    when (val lookupResult = imeiLookupRepository?.lookupDeviceByImei(payload.value)
                        ?: AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))) {
                        is AppResult.Success -> {
                            // The lookup's id goes through applyScannedDeviceId, so a blank id
                            // returned here leaves the fields unchanged but still clears
                            // isSubmitting.
                            applyScannedDeviceId(lookupResult.data.deviceId)
                            setState { it.copy(isSubmitting = false) }
                        }

                        is AppResult.Error -> {
                            setState { it.copy(isSubmitting = false) }
                            emitEvent(UiEvent.Toast(lookupResult.message))
                        }
                    }
                }
            }
            is AddDeviceScanPayload.Raw -> {
                applyScannedDeviceId(normalized)
            }
            null -> {
                applyScannedDeviceId(normalized)
            }
        }
    }

    fun submit() {
        val state = uiState.value
        val trimmedDeviceId = state.deviceId.trim()
        val trimmedPassword = state.password.trim()
        // A blank alias falls back to the trimmed id, so an alias of "  " with id " AB12CD34EF56 "
        // is saved as "AB12CD34EF56".
        val trimmedAlias = state.alias.trim().ifBlank { trimmedDeviceId }
        if (!isValidDeviceId(trimmedDeviceId)) {
            setState { it.copy(deviceIdError = UiText.Resource(R.string.device_add_id_invalid)) }
            return
        }
        // The length is checked after trimming, so "  ab  " fails and "abcd" passes.
        if (trimmedPassword.length < 4) {
            setState { it.copy(passwordError = UiText.Resource(R.string.device_add_pwd_invalid)) }
            return
        }
        launchSingleFlight(viewModelScope, submitAction) {
            setState { it.copy(isSubmitting = true) }
            when (val result = repository.addDevice(trimmedDeviceId, trimmedAlias, trimmedPassword)) {
                is AppResult.Success -> {
                    // This reads entryMode from the state at the moment the add succeeds, not from
                    // when submit was called.
                    persistExpectedNetworkType(trimmedDeviceId)
                    persistPendingNetworkIdentity(trimmedDeviceId)
                }

                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                    // On failure, the network caches, the review tracker and finish are all
                    // skipped, and the typed input stays in place for a retry.
                    return@launchSingleFlight
                }
            }
            reviewPromptTracker.recordDevicePresent()
            setState { it.copy(isSubmitting = false, finish = true) }
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_add_success, listOf(1))))
        }
    }

    /**
     * The id is written into state as both id and alias together with the fixed password, so the
     * form shows exactly what is sent to addDevice.
     */
    fun submitLanDevice(deviceId: String) {
        val normalized = deviceId.trim()
        if (!isValidDeviceId(normalized)) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_add_id_invalid)))
            return
        }
        launchSingleFlight(viewModelScope, submitAction) {
            setState {
                it.copy(
                    deviceId = normalized,
                    alias = normalized,
                    password = "123456",
                    isSubmitting = true
                )
            }
            when (val result = repository.addDevice(normalized, normalized, "123456")) {
                is AppResult.Success -> {
                    persistExpectedNetworkType(normalized)
                    persistPendingNetworkIdentity(normalized)
                }

                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                    return@launchSingleFlight
                }
            }
            reviewPromptTracker.recordDevicePresent()
            setState { it.copy(isSubmitting = false, finish = true) }
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_add_success, listOf(1))))
        }
    }

    /**
     * A blank device id drops the whole call, so a stored IMEI/ICCID always belongs to a known id.
     */
    fun cacheScannedNetworkIdentity(
        deviceId: String,
        imei: String,
        iccid: String
    ) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return
        }
        pendingScannedDeviceId = normalizedDeviceId
        pendingScannedImei = imei.trim()
        pendingScannedIccid = iccid.trim()
    }

    private fun applyScannedDeviceId(deviceId: String) {
        val normalized = deviceId.trim()
        if (normalized.isBlank()) {
            return
        }
        setState {
            it.copy(
                deviceId = normalized,
                alias = normalized,
                deviceIdError = null
            )
        }
    }

    private suspend fun persistPendingNetworkIdentity(deviceId: String) {
        // Pending data for a different id is kept rather than written, so one scan's IMEI/ICCID is
        // never attached to another device. The id is trimmed before comparing.
        if (pendingScannedDeviceId.isNotBlank() && pendingScannedDeviceId != deviceId.trim()) {
            return
        }
        val imei = pendingScannedImei.trim()
        val iccid = pendingScannedIccid.trim()
        if (imei.isBlank() && iccid.isBlank()) {
            return
        }
        // On an error the pending values stay, so a later successful add of the same id can try
        // again.
        when (repository.updateDeviceNetworkIdentityCache(deviceId, imei, iccid)) {
            is AppResult.Success -> {
                pendingScannedDeviceId = ""
                pendingScannedImei = ""
                pendingScannedIccid = ""
            }

            is AppResult.Error -> Unit
        }
    }

    /**
     * The cache gets true for FourG and false otherwise, and both outcomes are ignored, so the add
     * still counts as done.
     */
    private suspend fun persistExpectedNetworkType(deviceId: String) {
        val expectedNetworkType = uiState.value.entryMode == AddDeviceEntryMode.FourG
        when (repository.updateExpectedNetworkTypeCache(deviceId, expectedNetworkType)) {
            is AppResult.Success -> Unit
            is AppResult.Error -> Unit
        }
    }

    /**
     * An id needs at least 12 characters after trimming, each a letter, digit or '-'.
     * "AB12-CD34-EF" passes, "AB12_CD34EF56" fails on '_', and "AB12-CD" is too short.
     * isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    private fun isValidDeviceId(deviceId: String): Boolean {
        val normalized = deviceId.trim()
        if (normalized.length < 12) {
            return false
        }
        return normalized.all { it.isLetterOrDigit() || it == '-' }
    }

    class Factory(
        private val repository: DeviceRepository,
        private val imeiLookupRepository: ImeiDeviceLookupRepository? = null,
        private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AddDeviceViewModel(repository, imeiLookupRepository, reviewPromptTracker) as T
        }
    }
}
