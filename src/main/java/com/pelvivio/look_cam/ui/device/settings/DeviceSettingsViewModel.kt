/*
 * Drives the settings screen for one device: it loads the device detail, turns it into three
 * sections of rows, and routes row taps either to one-off screen actions or to password-guarded
 * device calls. A successful load stores the detail, its password and a firmware string in private
 * fields, and later renders and maintenance calls read them. Password-guarded operations can only
 * go ahead once such a load has set a password. Each render rebuilds every section from the cached
 * detail plus the capability policy, which decides which optional rows appear. Long-running calls
 * set isSubmitting while they run and report back through toasts, the finish flag in state, or the
 * actions flow.
 */
package com.pelvivio.look_cam.ui.device.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceAccessCheckStatus
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.DeviceMaintenanceRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * The capability policy defaults to LegacyDeviceSettingsCapabilityPolicy, and the Factory below
 * relies on that default because it passes only three arguments. The initial state carries just
 * the device id, so sections stay empty until the first successful load.
 */
class DeviceSettingsViewModel(
    private val deviceId: String,
    private val repository: DeviceRepository,
    private val maintenanceRepository: DeviceMaintenanceRepository,
    private val capabilityPolicy: DeviceSettingsCapabilityPolicy = LegacyDeviceSettingsCapabilityPolicy()
) : BaseViewModel<DeviceSettingsUiState>(DeviceSettingsUiState(deviceId = deviceId)) {

    /**
     * Last loaded detail, null until a load succeeds and set back to null when a load fails.
     * buildSettingsItem reads its imei for the IMEI summary, and onItemClick reads it to prefill
     * the edit action.
     */
    private var currentDetail: DeviceDetail? = null
    /**
     * Password taken from the loaded detail. setImei, performMaintenance and
     * refreshFirmwareVersion read it through orEmpty and skip their work when it is blank, so a
     * null here after a failed load blocks them.
     */
    private var savedPassword: String? = null
    /**
     * Firmware text for the info section. It is reset to "-" on each load and replaced only when
     * refreshFirmwareVersion succeeds, so a version from an earlier load is not carried over.
     */
    private var firmwareVersion: String = "-"
    /**
     * One single-flight guard per kind of operation. maintenanceAction is shared by setImei and
     * performMaintenance, so IMEI edits, reboot, reset and time sync all pass through the same
     * guard.
     */
    private val deleteAction = SingleFlightAction()
    private val maintenanceAction = SingleFlightAction()
    private val firmwareAction = SingleFlightAction()
    private val destroyAction = SingleFlightAction()
    /**
     * One-shot requests for the screen, such as opening a sub-screen or asking for confirmation.
     * With the default of no replay and no buffer, a value emitted while nothing collects is
     * dropped.
     */
    private val _actions = MutableSharedFlow<DeviceSettingsAction>()
    val actions: SharedFlow<DeviceSettingsAction> = _actions.asSharedFlow()

    /**
     * Loading starts at construction, so the first render needs no call from the screen.
     */
    init {
        load()
    }

    /**
     * Keeps any rendered sections on screen and shows the error state only when nothing was
     * rendered. It also clears isSubmitting so the screen does not stay busy.
     */
    override fun onUnhandledException(t: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isSubmitting = false,
                isError = it.sections.isEmpty(),
                errorMessage = if (it.sections.isEmpty()) UiText.Resource(R.string.global_refresh_failed) else null
            )
        }
    }

    /**
     * Runs the full load again, which also resets the firmware text and re-reads the password from
     * the fresh detail.
     */
    fun reload() {
        load()
    }

    /**
     * Maps a tapped row's key to its effect. The device_id and firmware rows are info-only and do
     * nothing, and keys not listed have no effect. Dangerous rows only emit a confirm action here;
     * the work itself is done by the separate public methods.
     */
    fun onItemClick(item: DeviceSettingsItemUi) {
        when (item.key) {
            "device_id" -> Unit
            "firmware" -> Unit
            "access_password" -> emitAction(DeviceSettingsAction.OpenAccessPassword)
            "wifi" -> emitAction(DeviceSettingsAction.OpenWifi)
            "ir" -> emitAction(DeviceSettingsAction.OpenIrSettings)
            "alarm" -> emitAction(DeviceSettingsAction.OpenAlarmSettings)
            "sd_card" -> emitAction(DeviceSettingsAction.OpenSdCardSettings)
            "imei" -> emitAction(DeviceSettingsAction.EditImei(currentDetail?.imei.orEmpty()))
            "sync_time" -> syncTime()
            "reboot" -> emitAction(DeviceSettingsAction.ConfirmReboot)
            "reset_factory" -> emitAction(DeviceSettingsAction.ConfirmResetFactory)
            "destroy_device" -> emitAction(DeviceSettingsAction.ConfirmDestroyDevice)
            "unbind" -> emitAction(DeviceSettingsAction.ConfirmUnbind)
        }
    }

    /**
     * Writes a new IMEI after checking the saved password. On success it reloads the detail so the
     * IMEI row shows the new value; a failed reload is ignored and the success toast still shows.
     * On failure it also asks for a status refresh on navigate up.
     */
    fun setImei(imei: String) {
        val password = savedPassword.orEmpty()
        if (password.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }

        // Only surrounding spaces are removed; an all-space entry becomes empty and is still sent
        // to the repository.
        val normalizedImei = imei.trim()
        viewModelScope.launchSingleFlight(maintenanceAction) {
            setState { it.copy(isSubmitting = true) }
            when (val result = maintenanceRepository.setImei(deviceId, password, normalizedImei)) {
                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                    emitAction(DeviceSettingsAction.RefreshStatusOnNavigateUp)
                }
                is AppResult.Success -> {
                    when (val detailResult = repository.loadDeviceDetail(deviceId)) {
                        is AppResult.Success -> {
                            currentDetail = detailResult.data
                            renderDetail(detailResult.data)
                        }
                        is AppResult.Error -> Unit
                    }
                    // isSubmitting is cleared only after the reload, so the busy state covers both
                    // the write and the reload.
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_settings_imei_save_success)))
                }
            }
        }
    }

    fun reboot() {
        performMaintenance(
            finishOnSuccess = true,
            onSuccessToast = UiText.Resource(R.string.dev_setting_reboot_succeed)
        ) { password ->
            maintenanceRepository.reboot(deviceId, password)
        }
    }

    fun resetFactory() {
        performMaintenance(
            finishOnSuccess = true,
            onSuccessToast = UiText.Resource(R.string.dev_setting_reset_success)
        ) { password ->
            maintenanceRepository.resetFactory(deviceId, password)
        }
    }

    /**
     * Compares the typed password with the saved one, treating a null saved password as empty. A
     * mismatch gives a toast and launches nothing.
     */
    fun destroyDevice(confirmedPassword: String) {
        if (confirmedPassword != savedPassword.orEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.devlist_action_pwd_error)))
            return
        }

        // Two steps run in order: the device self-destructs first, then its record is deleted
        // through the repository. A self-destruct error stops before the delete. A delete error
        // after a successful self-destruct leaves the screen open with the delete error toast.
        viewModelScope.launchSingleFlight(destroyAction) {
            setState { it.copy(isSubmitting = true) }
            when (val destroyResult = maintenanceRepository.selfDestruct(deviceId, confirmedPassword)) {
                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(destroyResult.message))
                    return@launchSingleFlight
                }
                is AppResult.Success -> Unit
            }

            when (val deleteResult = repository.deleteDevice(deviceId)) {
                is AppResult.Success -> {
                    setState { it.copy(isSubmitting = false, finish = true) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_setting_destroy_succeed)))
                }
                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(deleteResult.message))
                }
            }
        }
    }

    /**
     * Takes the id from state, which renderDetail overwrites with the loaded detail's deviceId,
     * not from the constructor value. Success sets finish so the screen can close.
     */
    fun delete() {
        val id = uiState.value.deviceId
        viewModelScope.launchSingleFlight(deleteAction) {
            setState { it.copy(isSubmitting = true) }
            when (val deleteResult = repository.deleteDevice(id)) {
                is AppResult.Success -> {
                    setState { it.copy(isSubmitting = false, finish = true) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_delete_success)))
                }
                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(deleteResult.message))
                }
            }
        }
    }

    /**
     * On success it stores the detail and password, renders at once with "-" for firmware, then
     * starts the firmware fetch and may reload to fill in the device type. On failure it clears
     * all cached fields, so later actions find no password.
     */
    private fun load() {
        launchCatching {
            setState { it.copy(isLoading = true, isError = false, errorMessage = null) }
            when (val result = repository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    currentDetail = result.data
                    savedPassword = result.data.password
                    firmwareVersion = "-"
                    renderDetail(result.data)
                    // This launches its own coroutine and returns, so load does not wait for the
                    // firmware before the device-type check below.
                    refreshFirmwareVersion()
                    hydrateDeviceTypeIfNeeded(result.data)
                }
                is AppResult.Error -> {
                    currentDetail = null
                    savedPassword = null
                    firmwareVersion = "-"
                    setState { it.copy(isLoading = false, isError = true, errorMessage = result.message) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    // Reloads the detail once the device reports it is reachable, to fill in a missing device type.
    private suspend fun hydrateDeviceTypeIfNeeded(detail: DeviceDetail) {
        // Goes on only when the type is blank and a password exists. A detail with a non-blank
        // type, or with a blank password, returns here without any network call.
        if (detail.deviceType.isNotBlank() || detail.password.isBlank()) return
        val snapshot = when (val statusResult = repository.checkDeviceStatus(deviceId)) {
            is AppResult.Success -> statusResult.data
            is AppResult.Error -> return
        }
        // Only the Ready status leads to a second detail load; any other status, or a status
        // error, leaves the first render as it is.
        if (snapshot.accessCheckStatus != DeviceAccessCheckStatus.Ready) return
        when (val detailResult = repository.loadDeviceDetail(deviceId)) {
            is AppResult.Success -> {
                // Re-renders only when the type changed, so a type that is still blank causes no
                // extra state update.
                if (detailResult.data.deviceType != detail.deviceType) {
                    currentDetail = detailResult.data
                    renderDetail(detailResult.data)
                }
            }
            is AppResult.Error -> Unit
        }
    }

    /**
     * A blank password or a failed call leaves firmwareVersion at "-" and shows no toast.
     */
    private fun refreshFirmwareVersion() {
        val password = savedPassword.orEmpty()
        if (password.isBlank()) return

        viewModelScope.launchSingleFlight(firmwareAction) {
            when (val result = maintenanceRepository.loadFirmwareVersion(deviceId, password)) {
                is AppResult.Success -> {
                    // A null or blank version becomes "-": " " gives "-", while "V2.1" is kept as
                    // is.
                    firmwareVersion = result.data.orEmpty().ifBlank { "-" }
                    // Re-renders from the cached detail so the firmware row picks up the new text.
                    // If a failed load has cleared the detail in the meantime, nothing renders.
                    currentDetail?.let(::renderDetail)
                }
                is AppResult.Error -> Unit
            }
        }
    }

    /**
     * Same path as reboot, but with finishOnSuccess false, so the screen stays open after success.
     */
    private fun syncTime() {
        performMaintenance(
            finishOnSuccess = false,
            onSuccessToast = UiText.Resource(R.string.dev_setting_sync_time_succeed)
        ) { password ->
            maintenanceRepository.syncTime(deviceId, password)
        }
    }

    /**
     * Runs one password-guarded maintenance call. On success, finish is set to
     * finishOnSuccess, so reboot and reset close the screen while sync time does not. Passing
     * false also clears a flag that was set earlier.
     */
    private fun performMaintenance(
        finishOnSuccess: Boolean = true,
        onSuccessToast: UiText = UiText.Resource(R.string.device_save_success),
        block: suspend (String) -> AppResult<Unit>
    ) {
        // Checked before launching, so a missing password gives a toast without touching
        // isSubmitting.
        val password = savedPassword.orEmpty()
        if (password.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }

        viewModelScope.launchSingleFlight(maintenanceAction) {
            setState { it.copy(isSubmitting = true) }
            when (val result = block(password)) {
                is AppResult.Success -> {
                    setState { it.copy(isSubmitting = false, finish = finishOnSuccess) }
                    emitEvent(UiEvent.Toast(onSuccessToast))
                }
                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                    // Only the error path emits this action; on success, finish is set from
                    // finishOnSuccess instead.
                    emitAction(DeviceSettingsAction.RefreshStatusOnNavigateUp)
                }
            }
        }
    }

    /**
     * Also clears the loading and error flags, so any successful render ends a loading or error
     * state set by load. The deviceId in state is replaced by the detail's own id.
     */
    private fun renderDetail(detail: DeviceDetail) {
        val capabilities = capabilityPolicy.resolve(detail)
        setState {
            it.copy(
                deviceId = detail.deviceId,
                sections = buildSections(detail, capabilities),
                isAudioDevice = capabilities.isAudioDevice,
                isLoading = false,
                isError = false,
                errorMessage = null
            )
        }
    }

    /**
     * Builds three sections in a fixed order: info, configuration and actions. Capabilities decide
     * the optional rows, which are IMEI, IR, sync time and destroy device; every other row is
     * always added.
     */
    private fun buildSections(
        detail: DeviceDetail,
        capabilities: DeviceSettingsCapabilities
    ): List<DeviceSettingsSectionUi> {
        val info = DeviceSettingsSectionUi(
            title = UiText.Resource(R.string.device_settings_section_device),
            items = buildList {
                add(
                    DeviceSettingsItemUi.Info(
                        key = "device_id",
                        title = UiText.Resource(R.string.device_add_id_hint),
                        summary = UiText.Dynamic(detail.deviceId)
                    )
                )
                add(
                    DeviceSettingsItemUi.Info(
                        key = "firmware",
                        title = UiText.Resource(R.string.dev_setting_firmvare_title),
                        summary = UiText.Dynamic(firmwareVersion.ifBlank { "-" })
                    )
                )
                if (capabilities.showImei) add(buildSettingsItem("imei"))
            }
        )
        val settings = DeviceSettingsSectionUi(
            title = UiText.Resource(R.string.device_settings_section_config),
            items = buildList {
                add(buildSettingsItem("alarm"))
                add(buildSettingsItem("access_password"))
                add(buildSettingsItem("sd_card"))
                if (capabilities.showIr) add(buildSettingsItem("ir"))
                add(buildSettingsItem("wifi"))
            }
        )
        val actions = DeviceSettingsSectionUi(
            title = UiText.Resource(R.string.device_settings_section_actions),
            items = buildList {
                if (capabilities.showSyncTime) add(buildSettingsItem("sync_time"))
                add(buildSettingsItem("reboot"))
                add(buildSettingsItem("reset_factory"))
                add(buildSettingsItem("unbind"))
                if (capabilities.showDestroyDevice) add(buildSettingsItem("destroy_device"))
            }
        )
        return listOf(info, settings, actions)
    }

    /**
     * Every key that buildSections passes has a branch here. Any other key throws
     * IllegalStateException through error, so a new row key needs an entry here and, to react to
     * taps, one in onItemClick.
     */
    private fun buildSettingsItem(key: String): DeviceSettingsItemUi = when (key) {
        "access_password" -> DeviceSettingsItemUi.Navigation(
            key = key,
            iconRes = R.mipmap.lock_icon,
            title = UiText.Resource(R.string.dev_setting_acc_pwd)
        )
        "wifi" -> DeviceSettingsItemUi.Navigation(
            key = key,
            iconRes = R.mipmap.set_icon_wifi,
            title = UiText.Resource(R.string.dev_setting_wifi_title)
        )
        "ir" -> DeviceSettingsItemUi.Navigation(
            key = key,
            iconRes = R.mipmap.set_icon_ir,
            title = UiText.Resource(R.string.dev_setting_ir)
        )
        "alarm" -> DeviceSettingsItemUi.Navigation(
            key = key,
            iconRes = R.mipmap.alarm_icon,
            title = UiText.Resource(R.string.dev_setting_alarm)
        )
        "sd_card" -> DeviceSettingsItemUi.Navigation(
            key = key,
            iconRes = R.mipmap.set_icon_sd,
            title = UiText.Resource(R.string.dev_setting_sd_title)
        )
        "imei" -> DeviceSettingsItemUi.Navigation(
            key = key,
            iconRes = R.mipmap.set_icon_set,
            title = UiText.Resource(R.string.device_settings_imei_title),
            summary = UiText.Dynamic(currentDetail?.imei?.takeIf { it.isNotBlank() } ?: "-")
        )
        "sync_time" -> DeviceSettingsItemUi.Action(
            key = key,
            iconRes = R.mipmap.set_icon_set,
            title = UiText.Resource(R.string.dev_setting_sync_time_title)
        )
        "reboot" -> DeviceSettingsItemUi.Action(
            key = key,
            iconRes = R.mipmap.set_icon_restart,
            title = UiText.Resource(R.string.dev_setting_reboot_title)
        )
        "reset_factory" -> DeviceSettingsItemUi.Action(
            key = key,
            iconRes = R.mipmap.set_icon_set,
            title = UiText.Resource(R.string.dev_setting_reset_title)
        )
        "destroy_device" -> DeviceSettingsItemUi.Action(
            key = key,
            iconRes = R.mipmap.set_icon_set,
            title = UiText.Resource(R.string.dev_setting_destroy_device),
            destructive = true
        )
        "unbind" -> DeviceSettingsItemUi.Action(
            key = key,
            iconRes = R.mipmap.set_icon_set,
            title = UiText.Resource(R.string.dev_setting_unbund_title),
            destructive = true
        )
        else -> error("Unsupported device settings key: $key")
    }

    /**
     * Each action gets its own coroutine, so callers never suspend on the emit.
     */
    private fun emitAction(action: DeviceSettingsAction) {
        viewModelScope.launch { _actions.emit(action) }
    }

    /**
     * Builds the view model with the default capability policy. It ignores modelClass and casts
     * the result unchecked, so it must only be asked for DeviceSettingsViewModel.
     */
    class Factory(
        private val deviceId: String,
        private val repository: DeviceRepository,
        private val maintenanceRepository: DeviceMaintenanceRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DeviceSettingsViewModel(deviceId, repository, maintenanceRepository) as T
    }
}
