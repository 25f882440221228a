/*
 * Drives the SD card settings form. Loading happens in two steps: device detail is fetched first
 * to obtain the device password, and that password is then used to read card info and recording
 * settings. Edits and format requests are written back through the repository. After loads, edits
 * and successful saves, the form is mirrored into SavedStateHandle, so a recreated instance
 * rebuilds it in initialState and skips the automatic load once a load has finished. Load, save
 * and format each run through their own SingleFlightAction. Toasts go out through emitEvent and
 * navigation through the actions flow.
 */
package com.pelvivio.look_cam.ui.device.settings.sd

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.SdCardFormatOutcome
import com.pelvivio.look_cam.repository.device.SdCardInfo
import com.pelvivio.look_cam.repository.device.SdCardSettingsRepository
import com.pelvivio.look_cam.repository.device.SdCardStatus
import com.pelvivio.look_cam.repository.device.SdRecordSettings
import com.pelvivio.look_cam.repository.device.shouldExitToDeviceHomeAfterConfigWriteFailure
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.common.launchSingleFlightCatching
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * SD 卡设置页 ViewModel。
 */
class SdCardSettingsViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val deviceRepository: DeviceRepository,
    private val repository: SdCardSettingsRepository
) : BaseViewModel<SdCardSettingsUiState>(initialState(savedStateHandle)) {

    /**
     * Read on every access. Factory always writes this key, so the empty fallback applies only to
     * a handle built without it.
     */
    private val deviceId: String
        get() = savedStateHandle["deviceId"] ?: ""

    /**
     * A successful device-detail load sets this and a failed one clears it. It is restored from
     * saved state on recreation. While it is null or blank, save and format stop with a generic
     * failure toast.
     */
    private var password: String? = savedStateHandle[STATE_PASSWORD]

    /**
     * There is one guard per operation, and each is handed to the launchSingleFlight helpers
     * together with its own block.
     */
    private val loadAction = SingleFlightAction()
    private val saveAction = SingleFlightAction()
    private val formatAction = SingleFlightAction()

    /**
     * With no replay, an action emitted while nothing collects is lost. The one-slot buffer lets
     * tryEmit hand a single action to a slow collector without suspending.
     */
    private val _actions = MutableSharedFlow<SdCardSettingsRouteAction>(extraBufferCapacity = 1)
    val actions: SharedFlow<SdCardSettingsRouteAction> = _actions.asSharedFlow()

    /**
     * If the has-loaded flag is absent or false, load runs. If it is true, the form restored by
     * initialState is kept as it is.
     */
    init {
        if (!savedStateHandle.get<Boolean>(STATE_HAS_LOADED).orFalse()) {
            load()
        }
    }

    /**
     * load passes this as its exception handler. The handler clears all three busy flags. The full
     * error state is shown only before any load has finished. Once one has, the restored form
     * stays visible and errorMessage is cleared.
     */
    override fun onUnhandledException(t: Throwable) {
        val hasLoaded = savedStateHandle.get<Boolean>(STATE_HAS_LOADED).orFalse()
        setState {
            it.copy(
                isLoading = false,
                isSubmitting = false,
                isFormatting = false,
                isError = !hasLoaded,
                errorMessage = if (!hasLoaded) {
                    UiText.Resource(R.string.global_refresh_failed)
                } else {
                    null
                }
            )
        }
    }

    /**
     * 重新加载设备信息与录像设置。
     */
    fun reload() = load()

    /**
     * Every toggle and picker change rewrites a single settings field through updateSettingsState.
     * Nothing reaches the device until save.
     */
    fun onOpenResChanged(enabled: Boolean) = updateSettingsState { it.copy(openRes = enabled) }

    fun onAlarmResChanged(enabled: Boolean) = updateSettingsState { it.copy(alarmRes = enabled) }

    fun onLoopResChanged(enabled: Boolean) = updateSettingsState { it.copy(loopRes = enabled) }

    fun onAudioChanged(enabled: Boolean) = updateSettingsState { it.copy(audio = enabled) }

    fun onVideoResChanged(value: Int) = updateSettingsState { it.copy(videoRes = value) }

    fun onVideoCycleChanged(valueSeconds: Int) =
        updateSettingsState { it.copy(videoCycleSeconds = valueSeconds) }

    /**
     * On success, the state is persisted again and a success toast is shown. On error, the
     * repository's message is shown, and some failures also send the screen back to device home.
     */
    fun save() {
        val pass = password.orEmpty()
        if (pass.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        // The settings are captured before launching, so edits made while the request is running
        // are not part of this write.
        val settings = uiState.value.settings
        launchSingleFlight(viewModelScope, saveAction) {
            setState { it.copy(isSubmitting = true) }
            when (val result = repository.updateSettings(deviceId, pass, settings)) {
                is AppResult.Success -> {
                    // This persists the current state, which includes any edits made during the
                    // request. The has-loaded flag follows !isLoading.
                    savePersistentState(uiState.value)
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_save_success)))
                }
                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                    // The exit action is emitted after the toast. It is sent only when the error
                    // matches the shared config-write-failure check.
                    if (result.shouldExitToDeviceHomeAfterConfigWriteFailure()) {
                        emitAction(SdCardSettingsRouteAction.ExitToDeviceHome)
                    }
                }
            }
        }
    }

    /**
     * This needs the same password as save. On success it toasts one of two messages and then
     * reloads. On failure it follows the same error path as save.
     */
    fun format() {
        val pass = password.orEmpty()
        if (pass.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        launchSingleFlight(viewModelScope, formatAction) {
            setState { it.copy(isFormatting = true) }
            when (val result = repository.format(deviceId, pass)) {
                is AppResult.Success -> {
                    setState { it.copy(isFormatting = false) }
                    emitEvent(
                        UiEvent.Toast(
                            UiText.Resource(
                                when (result.data) {
                                    // The format outcome picks the toast text: plain success, or
                                    // success that needs a reboot.
                                    SdCardFormatOutcome.Success ->
                                        R.string.dev_setting_sd_format_success
                                    SdCardFormatOutcome.SuccessNeedsReboot ->
                                        R.string.dev_setting_sd_format_success_reboot
                                }
                            )
                        )
                    )
                    // The reload refreshes status and sizes after formatting. It runs under
                    // loadAction, separate from formatAction.
                    load()
                }
                is AppResult.Error -> {
                    setState { it.copy(isFormatting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                    if (result.shouldExitToDeviceHomeAfterConfigWriteFailure()) {
                        emitAction(SdCardSettingsRouteAction.ExitToDeviceHome)
                    }
                }
            }
        }
    }

    /**
     * tryEmit is tried first. If the buffer is full, a suspending emit in viewModelScope waits for
     * the collector instead of dropping the action.
     */
    private fun emitAction(action: SdCardSettingsRouteAction) {
        if (!_actions.tryEmit(action)) {
            viewModelScope.launch {
                _actions.emit(action)
            }
        }
    }

    /**
     * Device detail must come first, because the card query needs its password. The busy state and
     * the error are reset at the start, and anything thrown in the block goes to
     * onUnhandledException.
     */
    private fun load() {
        launchSingleFlightCatching(viewModelScope, loadAction, ::onUnhandledException) {
            setState {
                it.copy(
                    isLoading = true,
                    isError = false,
                    errorMessage = null
                )
            }
            when (val deviceResult = deviceRepository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    // The password is stored both in memory and in saved state before the card
                    // query. This lets save and format work after recreation.
                    password = deviceResult.data.password
                    savedStateHandle[STATE_PASSWORD] = deviceResult.data.password
                    // If the device reports no password, an empty string is sent here. Later saves
                    // and formats then stop at their blank check.
                    when (val loadResult = repository.load(deviceId, password.orEmpty())) {
                        is AppResult.Success -> {
                            // Persisting inside the reducer saves exactly the state being
                            // published. Its isLoading is false, so the has-loaded flag becomes
                            // true.
                            setState {
                                val state = it.copy(
                                    isLoading = false,
                                    isError = false,
                                    errorMessage = null,
                                    info = loadResult.data.info,
                                    settings = loadResult.data.settings
                                )
                                savePersistentState(state)
                                state
                            }
                        }
                        is AppResult.Error -> {
                            // A failed card query keeps the password and leaves the has-loaded
                            // flag unchanged. On a first load that flag stays unset, so a
                            // recreated instance loads again.
                            setState {
                                it.copy(
                                    isLoading = false,
                                    isError = true,
                                    errorMessage = loadResult.message
                                )
                            }
                            emitEvent(UiEvent.Toast(loadResult.message))
                        }
                    }
                }
                is AppResult.Error -> {
                    // The password is cleared, in memory and in saved state, and the form marked
                    // unloaded. Save and format then stop with a toast until a load succeeds.
                    password = null
                    savedStateHandle.remove<String>(STATE_PASSWORD)
                    // With the flag false, a recreated instance loads again in init, and
                    // onUnhandledException treats later failures as first-load failures.
                    savedStateHandle[STATE_HAS_LOADED] = false
                    setState {
                        it.copy(
                            isLoading = false,
                            isError = true,
                            errorMessage = deviceResult.message
                        )
                    }
                    emitEvent(UiEvent.Toast(deviceResult.message))
                }
            }
        }
    }

    /**
     * Each edit is persisted, so unsaved changes survive recreation. Because the has-loaded flag
     * is written as !isLoading, an edit made while a load is running stores false.
     */
    private fun updateSettingsState(reducer: (SdRecordSettings) -> SdRecordSettings) {
        setState { current ->
            val updated = current.copy(settings = reducer(current.settings))
            savePersistentState(updated)
            updated
        }
    }

    /**
     * The status is stored by enum name and read back with valueOf in initialState. The sizes may
     * be null and are stored that way.
     */
    private fun savePersistentState(state: SdCardSettingsUiState) {
        savedStateHandle[STATE_STATUS] = state.info.status.name
        savedStateHandle[STATE_TOTAL_MB] = state.info.totalMb
        savedStateHandle[STATE_FREE_MB] = state.info.freeMb
        savedStateHandle[STATE_OPEN_RES] = state.settings.openRes
        savedStateHandle[STATE_ALARM_RES] = state.settings.alarmRes
        savedStateHandle[STATE_LOOP_RES] = state.settings.loopRes
        savedStateHandle[STATE_AUDIO] = state.settings.audio
        savedStateHandle[STATE_VIDEO_RES] = state.settings.videoRes
        savedStateHandle[STATE_VIDEO_CYCLE_SECONDS] = state.settings.videoCycleSeconds
        savedStateHandle[STATE_HAS_LOADED] = !state.isLoading
    }

    /**
     * These are the saved-state keys written by savePersistentState and read by initialState. The
     * password is written by load.
     */
    private companion object {
        private const val STATE_PASSWORD = "sd_card_password"
        private const val STATE_STATUS = "sd_card_status"
        private const val STATE_TOTAL_MB = "sd_card_total_mb"
        private const val STATE_FREE_MB = "sd_card_free_mb"
        private const val STATE_OPEN_RES = "sd_card_open_res"
        private const val STATE_ALARM_RES = "sd_card_alarm_res"
        private const val STATE_LOOP_RES = "sd_card_loop_res"
        private const val STATE_AUDIO = "sd_card_audio"
        private const val STATE_VIDEO_RES = "sd_card_video_res"
        private const val STATE_VIDEO_CYCLE_SECONDS = "sd_card_video_cycle_seconds"
        private const val STATE_HAS_LOADED = "sd_card_has_loaded"

        // Restores the last persisted card info and settings; an unknown status name falls back to NoCard.
        private fun initialState(savedStateHandle: SavedStateHandle): SdCardSettingsUiState {
            // isLoading starts as the inverse of this flag, which matches init's choice of whether
            // to call load.
            val hasLoaded = savedStateHandle.get<Boolean>(STATE_HAS_LOADED).orFalse()
            val status = savedStateHandle.get<String>(STATE_STATUS)?.let { name ->
                runCatching { SdCardStatus.valueOf(name) }.getOrNull()
            } ?: SdCardStatus.NoCard
            // Missing settings fall back to the same values as the UiState defaults: all switches
            // off, videoRes 0 and a 180-second cycle. Missing sizes stay null.
            return SdCardSettingsUiState(
                deviceId = savedStateHandle.get<String>("deviceId") ?: "",
                info = SdCardInfo(
                    status,
                    savedStateHandle.get<Int>(STATE_TOTAL_MB),
                    savedStateHandle.get<Int>(STATE_FREE_MB)
                ),
                settings = SdRecordSettings(
                    openRes = savedStateHandle.get<Boolean>(STATE_OPEN_RES) ?: false,
                    alarmRes = savedStateHandle.get<Boolean>(STATE_ALARM_RES) ?: false,
                    loopRes = savedStateHandle.get<Boolean>(STATE_LOOP_RES) ?: false,
                    audio = savedStateHandle.get<Boolean>(STATE_AUDIO) ?: false,
                    videoRes = savedStateHandle.get<Int>(STATE_VIDEO_RES) ?: 0,
                    videoCycleSeconds = savedStateHandle.get<Int>(STATE_VIDEO_CYCLE_SECONDS) ?: 180
                ),
                isLoading = !hasLoaded
            )
        }
    }

    /**
     * When no handle is supplied, a new one holding only deviceId is created, so nothing is
     * restored.
     */
    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val repository: SdCardSettingsRepository,
        private val savedStateHandle: SavedStateHandle? = null
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val resolvedState = savedStateHandle ?: SavedStateHandle(
                mapOf("deviceId" to deviceId)
            )
            // The id is written even into a supplied handle, so the factory's deviceId replaces
            // any stored value.
            resolvedState["deviceId"] = deviceId
            return SdCardSettingsViewModel(resolvedState, deviceRepository, repository) as T
        }
    }
}

/**
 * Turns a saved-state flag that is missing, and so null, into false.
 */
private fun Boolean?.orFalse(): Boolean = this == true
