/*
 * Drives the alarm settings screen. A load fetches the device detail for its password, then the
 * firmware version that picks which sections to show, then the alarm settings; save writes the
 * edited settings back. Every form edit is mirrored into SavedStateHandle, so a recreated process
 * restores the edits and, once a load has finished, skips reloading. The password and firmware
 * version are kept both in fields and in saved state, and save refuses to run until a load has
 * stored a password. Results reach the UI as state, toast events and one-off route actions on
 * actions.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.AlarmSettings
import com.pelvivio.look_cam.repository.device.AlarmSettingsRepository
import com.pelvivio.look_cam.repository.device.DeviceMaintenanceRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.shouldExitToDeviceHomeAfterConfigWriteFailure
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.common.launchSingleFlightCatching
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * capabilityPolicy maps the firmware version string to the section flags and can be replaced
 * through the constructor; Factory always uses the default.
 */
class AlarmSettingsViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val deviceRepository: DeviceRepository,
    private val repository: AlarmSettingsRepository,
    private val maintenanceRepository: DeviceMaintenanceRepository,
    private val capabilityPolicy: AlarmSettingsCapabilityPolicy = LegacyAlarmSettingsCapabilityPolicy(),
) : BaseViewModel<AlarmSettingsUiState>(
    // Restores the editable form from the saved state, falling back to defaults.
    AlarmSettingsUiState(
        deviceId = savedStateHandle.get<String>("deviceId").orEmpty(),
        timeEnabled = savedStateHandle[STATE_TIME_ENABLED] ?: false,
        flag = savedStateHandle[STATE_FLAG] ?: 0,
        startTime = savedStateHandle.get<String>(STATE_START_TIME).orEmpty().ifBlank { "00:00" },
        endTime = savedStateHandle.get<String>(STATE_END_TIME).orEmpty().ifBlank { "00:00" },
        twoTime = savedStateHandle.get<String>(STATE_TWO_TIME).orEmpty().ifBlank { "00:00" },
        twoEnd = savedStateHandle.get<String>(STATE_TWO_END).orEmpty().ifBlank { "00:00" },
        audioEnabled = savedStateHandle[STATE_AUDIO_ENABLED] ?: false,
        pushEnabled = savedStateHandle[STATE_PUSH_ENABLED] ?: false,
        osdEnabled = savedStateHandle[STATE_OSD_ENABLED] ?: false,
        intervalSeconds = savedStateHandle.get<String>(STATE_INTERVAL_SECONDS).orEmpty().ifBlank { "30" },
        sensitivity = savedStateHandle[STATE_SENSITIVITY] ?: 0,
        showScheduleSection = savedStateHandle[STATE_SHOW_SCHEDULE_SECTION] ?: true,
        showWarningTone = savedStateHandle[STATE_SHOW_WARNING_TONE] ?: true,
        showPushNotifications = savedStateHandle[STATE_SHOW_PUSH_NOTIFICATIONS] ?: true,
        showIntervalSeconds = savedStateHandle[STATE_SHOW_INTERVAL_SECONDS] ?: true,
        isLoading = !savedStateHandle.get<Boolean>(STATE_HAS_LOADED).orFalse(),
    ),
) {
    // Read from the handle on each access rather than cached, and empty when the key is absent;
    // Factory writes the key before construction.
    private val deviceId: String
        get() = savedStateHandle.get<String>("deviceId").orEmpty()
    private val loadAction = SingleFlightAction()
    private val saveAction = SingleFlightAction()
    // The single extra buffer slot lets emitAction hand off an action without suspending. Replay
    // is zero, so an action sent while nothing collects is not kept.
    private val _actions = MutableSharedFlow<AlarmSettingsRouteAction>(extraBufferCapacity = 1)
    val actions: SharedFlow<AlarmSettingsRouteAction> = _actions.asSharedFlow()
    // Null until a device-detail load succeeds or a saved value is restored; load clears it when
    // the detail load fails, and save treats null or blank as not ready.
    private var password: String? = savedStateHandle[STATE_PASSWORD]
    // Empty until the first firmware lookup succeeds; resolveCapabilities passes it to the policy
    // even when empty.
    private var firmwareVersion: String = savedStateHandle.get<String>(STATE_FIRMWARE_VERSION).orEmpty()

    // Loads on a fresh start, or when the last saved state was still loading. When a restore finds
    // STATE_HAS_LOADED true, the form and password come from saved state and no request is made.
    init {
        if (!savedStateHandle.get<Boolean>(STATE_HAS_LOADED).orFalse()) {
            load()
        }
    }

    // Goes through the same load path as init, sharing loadAction, and resets the error and finish
    // flags.
    fun reload() { load() }

    // Each setter replaces one field and persists the whole editable form; none of them validates,
    // since validation happens only in save.
    fun setTimeEnabled(enabled: Boolean) = updateEditableState { it.copy(timeEnabled = enabled) }
    fun setAudioEnabled(enabled: Boolean) = updateEditableState { it.copy(audioEnabled = enabled) }
    fun setPushEnabled(enabled: Boolean) = updateEditableState { it.copy(pushEnabled = enabled) }
    fun setOsdEnabled(enabled: Boolean) = updateEditableState { it.copy(osdEnabled = enabled) }
    fun setIntervalSeconds(value: String) = updateEditableState { it.copy(intervalSeconds = value) }
    fun setSensitivity(value: Int) = updateEditableState { it.copy(sensitivity = value) }
    fun setStartTime(value: String) = updateEditableState { it.copy(startTime = value) }
    fun setEndTime(value: String) = updateEditableState { it.copy(endTime = value) }
    fun setTwoTime(value: String) = updateEditableState { it.copy(twoTime = value) }
    fun setTwoEnd(value: String) = updateEditableState { it.copy(twoEnd = value) }

    // Validates against the state at call time before launching anything: a missing password, a
    // bad interval or an invalid schedule each produce a toast and send no request.
    fun save() {
        val pwd = password.orEmpty()
        if (pwd.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        val value = uiState.value
        // Capabilities come from the current firmwareVersion, not from the show flags in state,
        // although load sets both from the same version.
        val capabilities = resolveCapabilities()
        // When the interval field is shown it must parse to 30..240 inclusive: " 45 " trims to 45
        // and passes, while "300" or "" shows the invalid-interval toast and returns from save.
        val intervalSeconds = if (capabilities.showIntervalSeconds) {
            value.intervalSeconds.trim().toIntOrNull()
                ?.takeIf { seconds -> seconds in 30..240 }
                ?: run {
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_setting_alarm_space_invalid)))
                    return
                }
        } else {
            // With the field hidden, unparsable text falls back to 30 without a toast, so a loaded
            // numeric value is sent back unchanged.
            value.intervalSeconds.trim().toIntOrNull() ?: 30
        }
        // Times are checked only when the schedule section is shown and enabled; the second range
        // is checked only when flag is 1.
        if (capabilities.showScheduleSection && value.timeEnabled) {
            val primaryTimeValid = isTimeRangeValid(value.startTime, value.endTime)
            val secondaryTimeValid = value.flag != 1 || isTimeRangeValid(value.twoTime, value.twoEnd)
            if (!primaryTimeValid || !secondaryTimeValid) {
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_setting_alarm_time_invalid)))
                return
            }
        }
        // value was captured before launch, so edits made while the request runs are not part of
        // this save.
        launchSingleFlight(viewModelScope, saveAction) {
            setState { it.copy(isSubmitting = true) }
            // twoTime and twoEnd are sent only when flag is 1 and are null otherwise, so the
            // "00:00" placeholders kept in state do not reach the repository.
            val settings = AlarmSettings(
                timeEnabled = value.timeEnabled,
                startTime = value.startTime,
                endTime = value.endTime,
                flag = value.flag,
                twoTime = if (value.flag == 1) value.twoTime else null,
                twoEnd = if (value.flag == 1) value.twoEnd else null,
                audioEnabled = value.audioEnabled,
                pushEnabled = value.pushEnabled,
                osdEnabled = value.osdEnabled,
                intervalSeconds = intervalSeconds,
                sensitivity = value.sensitivity,
            )
            when (val result = repository.save(deviceId, pwd, settings)) {
                is AppResult.Success -> {
                    setState {
                        // finish = true signals the screen that the save completed, and the form
                        // as sent is written to saved state.
                        it.copy(isSubmitting = false, finish = true).also(::saveEditableState)
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
                }

                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                    // When this check on the error returns true, an ExitToDeviceHome route action
                    // follows the error toast.
                    if (result.shouldExitToDeviceHomeAfterConfigWriteFailure()) {
                        emitAction(AlarmSettingsRouteAction.ExitToDeviceHome)
                    }
                }
            }
        }
    }

    // tryEmit returns true when the buffer slot is free or nothing collects; only when a collector
    // has left the slot full does it fall back to a suspending emit launched in viewModelScope.
    private fun emitAction(action: AlarmSettingsRouteAction) {
        if (_actions.tryEmit(action)) return
        viewModelScope.launch { _actions.emit(action) }
    }

    private fun load() {
        // Runs under loadAction, with onUnhandledException passed as the handler for exceptions
        // thrown inside the block.
        launchSingleFlightCatching(viewModelScope, loadAction, ::onUnhandledException) {
            // Clears finish and any earlier error so that outcomes from a previous load or save
            // are not shown during the new load.
            setState {
                it.copy(isLoading = true, isError = false, errorMessage = null, finish = false)
            }
            val device = when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
                is AppResult.Error -> {
                    // Clears the password, in memory and in saved state, so save() refuses to write
                    // with credentials from an earlier load, and marks the form unloaded so a
                    // restored process loads again.
                    password = null
                    savedStateHandle.remove<String>(STATE_PASSWORD)
                    savedStateHandle[STATE_HAS_LOADED] = false
                    setState {
                        it.copy(isLoading = false, isError = true, errorMessage = detailResult.message)
                    }
                    emitEvent(UiEvent.Toast(detailResult.message))
                    return@launchSingleFlightCatching
                }

                is AppResult.Success -> detailResult.data
            }
            // Stored in saved state so that a restored process which skips load can still save.
            password = device.password
            savedStateHandle[STATE_PASSWORD] = device.password
            val loadedPassword = password.orEmpty()
            // Runs before the settings load so that resolveCapabilities below sees the fresh
            // firmware version; a failed lookup does not stop the load.
            refreshCapabilities(loadedPassword)

            when (val result = repository.load(deviceId, loadedPassword)) {
                is AppResult.Success -> {
                    val settings = result.data
                    val capabilities = resolveCapabilities()
                    // Missing second-range times become "00:00", and the interval becomes text,
                    // for example 60 → "60". saveEditableState then records STATE_HAS_LOADED as
                    // true, because isLoading is false here.
                    setState {
                        it.copy(
                            isLoading = false,
                            timeEnabled = settings.timeEnabled,
                            flag = settings.flag,
                            startTime = settings.startTime,
                            endTime = settings.endTime,
                            twoTime = settings.twoTime ?: "00:00",
                            twoEnd = settings.twoEnd ?: "00:00",
                            audioEnabled = settings.audioEnabled,
                            pushEnabled = settings.pushEnabled,
                            osdEnabled = settings.osdEnabled,
                            intervalSeconds = settings.intervalSeconds.toString(),
                            sensitivity = settings.sensitivity,
                            showScheduleSection = capabilities.showScheduleSection,
                            showWarningTone = capabilities.showWarningTone,
                            showPushNotifications = capabilities.showPushNotifications,
                            showIntervalSeconds = capabilities.showIntervalSeconds,
                            isError = false,
                            errorMessage = null,
                        ).also(::saveEditableState)
                    }
                }

                is AppResult.Error -> {
                    // On a settings failure the password from the detail load stays set, so save
                    // can still write, and STATE_HAS_LOADED is left unchanged.
                    setState { it.copy(isLoading = false, isError = true, errorMessage = result.message) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    // Clears both progress flags so neither indicator stays on, and replaces any message with the
    // generic refresh-failed text.
    override fun onUnhandledException(t: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isSubmitting = false,
                isError = true,
                errorMessage = UiText.Resource(R.string.global_refresh_failed),
            )
        }
    }

    private suspend fun refreshCapabilities(password: String) {
        // On failure the previous version is kept, which may be one restored from saved state; a
        // successful null becomes an empty string.
        firmwareVersion = maintenanceRepository.loadFirmwareVersion(deviceId, password).let { result ->
            when (result) {
                is AppResult.Success -> result.data.orEmpty()
                is AppResult.Error -> firmwareVersion
            }
        }
        savedStateHandle[STATE_FIRMWARE_VERSION] = firmwareVersion
    }

    private fun resolveCapabilities(): AlarmSettingsCapabilities =
        capabilityPolicy.resolve(firmwareVersion)

    // Compares the times as numbers after removing colons: "08:30" → 830 to "17:00" → 1700 passes,
    // and equal times pass. "22:00" to "06:00" fails because 2200 > 600, so a range over midnight
    // is rejected, and text that does not parse fails.
    private fun isTimeRangeValid(startTime: String, endTime: String): Boolean {
        val start = startTime.replace(":", "").toIntOrNull() ?: return false
        val end = endTime.replace(":", "").toIntOrNull() ?: return false
        return start <= end
    }

    // The reducer runs inside setState and the result is persisted there, so saved state matches
    // the state just set.
    private fun updateEditableState(reducer: (AlarmSettingsUiState) -> AlarmSettingsUiState) {
        setState { reducer(it).also(::saveEditableState) }
    }

    // Writes every editable field and show flag, but not the password or firmware version, which
    // are saved where they change. STATE_HAS_LOADED follows isLoading, so edits made while a load
    // is running leave it false and the next process start loads again.
    private fun saveEditableState(state: AlarmSettingsUiState) {
        savedStateHandle[STATE_TIME_ENABLED] = state.timeEnabled
        savedStateHandle[STATE_FLAG] = state.flag
        savedStateHandle[STATE_START_TIME] = state.startTime
        savedStateHandle[STATE_END_TIME] = state.endTime
        savedStateHandle[STATE_TWO_TIME] = state.twoTime
        savedStateHandle[STATE_TWO_END] = state.twoEnd
        savedStateHandle[STATE_AUDIO_ENABLED] = state.audioEnabled
        savedStateHandle[STATE_PUSH_ENABLED] = state.pushEnabled
        savedStateHandle[STATE_OSD_ENABLED] = state.osdEnabled
        savedStateHandle[STATE_INTERVAL_SECONDS] = state.intervalSeconds
        savedStateHandle[STATE_SENSITIVITY] = state.sensitivity
        savedStateHandle[STATE_SHOW_SCHEDULE_SECTION] = state.showScheduleSection
        savedStateHandle[STATE_SHOW_WARNING_TONE] = state.showWarningTone
        savedStateHandle[STATE_SHOW_PUSH_NOTIFICATIONS] = state.showPushNotifications
        savedStateHandle[STATE_SHOW_INTERVAL_SECONDS] = state.showIntervalSeconds
        savedStateHandle[STATE_HAS_LOADED] = !state.isLoading
    }

    // SavedStateHandle keys for this screen; "deviceId" is shared with Factory and is written as a
    // literal instead.
    private companion object {
        private const val STATE_PASSWORD = "alarm_settings_password"
        private const val STATE_FIRMWARE_VERSION = "alarm_settings_firmware_version"
        private const val STATE_HAS_LOADED = "alarm_settings_has_loaded"
        private const val STATE_TIME_ENABLED = "alarm_settings_time_enabled"
        private const val STATE_FLAG = "alarm_settings_flag"
        private const val STATE_START_TIME = "alarm_settings_start_time"
        private const val STATE_END_TIME = "alarm_settings_end_time"
        private const val STATE_TWO_TIME = "alarm_settings_two_time"
        private const val STATE_TWO_END = "alarm_settings_two_end"
        private const val STATE_AUDIO_ENABLED = "alarm_settings_audio_enabled"
        private const val STATE_PUSH_ENABLED = "alarm_settings_push_enabled"
        private const val STATE_OSD_ENABLED = "alarm_settings_osd_enabled"
        private const val STATE_INTERVAL_SECONDS = "alarm_settings_interval_seconds"
        private const val STATE_SENSITIVITY = "alarm_settings_sensitivity"
        private const val STATE_SHOW_SCHEDULE_SECTION = "alarm_settings_show_schedule_section"
        private const val STATE_SHOW_WARNING_TONE = "alarm_settings_show_warning_tone"
        private const val STATE_SHOW_PUSH_NOTIFICATIONS = "alarm_settings_show_push_notifications"
        private const val STATE_SHOW_INTERVAL_SECONDS = "alarm_settings_show_interval_seconds"
    }

    // Ignores modelClass, always builds an AlarmSettingsViewModel and leaves the capability policy
    // at its default.
    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val repository: AlarmSettingsRepository,
        private val maintenanceRepository: DeviceMaintenanceRepository,
        private val savedStateHandle: SavedStateHandle? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // A supplied handle is reused. Either way deviceId is written into it, replacing any
            // id already stored.
            val handle = savedStateHandle
                ?: SavedStateHandle(mapOf("deviceId" to deviceId))
            handle["deviceId"] = deviceId
            return AlarmSettingsViewModel(
                handle,
                deviceRepository,
                repository,
                maintenanceRepository,
            ) as T
        }
    }
}

/**
 * Treats null as false, so a missing STATE_HAS_LOADED counts as not loaded.
 */
private fun Boolean?.orFalse(): Boolean = this == true
