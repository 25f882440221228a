/*
 * Drives the IR filter settings screen. It first loads the device password through
 * DeviceRepository, then reads the IR settings with that password into IrSettingsUiState. Each
 * form edit is mirrored into SavedStateHandle, so a recreated instance restores the form and skips
 * loading once HAS_LOADED is true. save() checks the password and, in timer mode, the time ranges
 * before writing through IrSettingsRepository. Toasts go out as UiEvents and navigation goes out
 * on actions; load and save each launch through their own SingleFlightAction.
 */
package com.pelvivio.look_cam.ui.device.settings.ir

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
import com.pelvivio.look_cam.repository.device.IrSettings
import com.pelvivio.look_cam.repository.device.IrSettingsRepository
import com.pelvivio.look_cam.repository.device.shouldExitToDeviceHomeAfterConfigWriteFailure
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.common.launchSingleFlightCatching
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** 红外滤光页状态机与配置读写中枢。 */
class IrSettingsViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val deviceRepository: DeviceRepository,
    private val repository: IrSettingsRepository
) : BaseViewModel<IrSettingsUiState>(savedStateHandle.initialState()) {
    private val loadAction = SingleFlightAction()
    private val saveAction = SingleFlightAction()
    /**
     * With no replay, an action emitted while nothing collects is lost; the one extra buffer slot
     * lets tryEmit succeed while a collector is busy.
     */
    private val _actions = MutableSharedFlow<IrSettingsRouteAction>(extraBufferCapacity = 1)
    val actions: SharedFlow<IrSettingsRouteAction> = _actions.asSharedFlow()
    /**
     * Read from the handle on every access and empty if absent; Factory always writes this key
     * before construction.
     */
    private val deviceId: String
        get() = savedStateHandle.get<String>(SavedStateKey.DEVICE_ID).orEmpty()
    /**
     * Restored from the handle because init skips load() after process recreation, and save()
     * still needs the password then.
     */
    private var password: String? = savedStateHandle[SavedStateKey.PASSWORD]

    init {
        // Loads only when no saved snapshot marks a finished load; an edit made while loading
        // stores false, so loading runs again.
        if (!savedStateHandle.get<Boolean>(SavedStateKey.HAS_LOADED).orFalse()) {
            load()
        }
    }

    /**
     * Also passed to load() as its catch handler; it clears both progress flags so neither spinner
     * stays on after a thrown error.
     */
    override fun onUnhandledException(throwable: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isSubmitting = false,
                isError = true,
                errorMessage = UiText.Resource(R.string.global_refresh_failed)
            )
        }
    }

    fun reload() {
        load()
    }

    /**
     * save() validates the time ranges only when control is 1, so manual mode never checks the
     * times.
     */
    fun setManualMode() {
        updateEditableState { it.copy(control = 0) }
    }

    fun setTimerMode() {
        updateEditableState { it.copy(control = 1) }
    }

    fun setStartTime(value: String) {
        updateEditableState { it.copy(startTime = value) }
    }

    fun setEndTime(value: String) {
        updateEditableState { it.copy(endTime = value) }
    }

    fun setTwoTime(value: String) {
        updateEditableState { it.copy(twoTime = value) }
    }

    fun setTwoEnd(value: String) {
        updateEditableState { it.copy(twoEnd = value) }
    }

    fun save() {
        // Blank when detail loading failed or never ran and nothing was restored; save then toasts
        // and writes nothing.
        val suppliedPassword = password.orEmpty()
        if (suppliedPassword.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        // The state is captured before launching, so edits made after save() is called do not
        // change what gets written.
        val current = uiState.value
        // Example: start "20:00" and end "08:00" give 2000 > 800, so the save is refused with the
        // invalid-time toast.
        if (current.control == 1) {
            val validPrimary = isTimeRangeValid(current.startTime, current.endTime)
            if (!validPrimary) {
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_setting_time_invalid)))
                return
            }
            // The second range is validated only when flag is 1, matching when it is sent below.
            if (current.flag == 1) {
                val validSecondary = isTimeRangeValid(current.twoTime, current.twoEnd)
                if (!validSecondary) {
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_setting_time_invalid)))
                    return
                }
            }
        }
        viewModelScope.launchSingleFlight(saveAction) {
            setState { it.copy(isSubmitting = true) }
            // When flag is not 1, twoTime and twoEnd are sent as null instead of their form
            // values.
            val settings = IrSettings(
                control = current.control,
                startTime = current.startTime,
                endTime = current.endTime,
                flag = current.flag,
                twoTime = current.twoTime.takeIf { current.flag == 1 },
                twoEnd = current.twoEnd.takeIf { current.flag == 1 }
            )
            when (val result = repository.save(deviceId, suppliedPassword, settings)) {
                is AppResult.Success -> {
                    // finish tells the screen the write succeeded; the snapshot is saved again,
                    // with HAS_LOADED unchanged.
                    setState {
                        it.copy(isSubmitting = false, finish = true).also(::saveEditableState)
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
                }

                is AppResult.Error -> {
                    // 写入失败时留在本页，按失败语义决定是否退回设备首页。
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                    if (result.shouldExitToDeviceHomeAfterConfigWriteFailure()) {
                        emitAction(IrSettingsRouteAction.ExitToDeviceHome)
                    }
                }
            }
        }
    }

    /**
     * tryEmit is the non-suspending path; only when the buffer is full does a coroutine suspend on
     * emit until a collector takes it.
     */
    private fun emitAction(action: IrSettingsRouteAction) {
        if (!_actions.tryEmit(action)) {
            viewModelScope.launch {
                _actions.emit(action)
            }
        }
    }

    /**
     * The steps are ordered: flags are reset, then the device detail supplies the password that
     * repository.load needs.
     */
    private fun load() {
        viewModelScope.launchSingleFlightCatching(loadAction, ::onUnhandledException) {
            setState {
                it.copy(
                    isLoading = true,
                    isError = false,
                    errorMessage = null,
                    finish = false
                )
            }
            when (val detail = deviceRepository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    password = detail.data.password
                    savedStateHandle[SavedStateKey.PASSWORD] = detail.data.password
                }

                is AppResult.Error -> {
                    // Clearing the password makes save() refuse with a toast until a later reload
                    // succeeds.
                    password = null
                    setState { it.copy(isLoading = false, isError = true, errorMessage = detail.message) }
                    emitEvent(UiEvent.Toast(detail.message))
                    // Skips the settings read entirely, because it needs the password.
                    return@launchSingleFlightCatching
                }
            }
            val currentPassword = password.orEmpty()
            when (val result = repository.load(deviceId, currentPassword)) {
                is AppResult.Success -> setState {
                    it.copy(
                        control = result.data.control,
                        flag = result.data.flag,
                        startTime = result.data.startTime,
                        endTime = result.data.endTime,
                        twoTime = result.data.twoTime ?: "00:00",
                        twoEnd = result.data.twoEnd ?: "00:00",
                        isLoading = false,
                        isError = false,
                        errorMessage = null
                    ).also(::saveEditableState)
                }

                is AppResult.Error -> {
                    // No snapshot is saved on failure, so HAS_LOADED keeps its earlier value and a
                    // recreated instance loads again.
                    setState { it.copy(isLoading = false, isError = true, errorMessage = result.message) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * Removes colons and compares the results as integers: "09:00" to "18:00" gives 900 <= 1800,
     * which is valid. Equal times pass, any range crossing midnight fails, and text that does not
     * parse fails.
     */
    private fun isTimeRangeValid(startTime: String, endTime: String): Boolean {
        val start = startTime
            .replace(":", "")
            .toIntOrNull()
            ?: return false
        val end = endTime
            .replace(":", "")
            .toIntOrNull()
            ?: return false
        return start <= end
    }

    /**
     * 同步更新编辑状态与恢复快照。
     */
    private fun updateEditableState(transform: (IrSettingsUiState) -> IrSettingsUiState) {
        // Saving inside the same setState keeps the handle in step with every edit.
        setState { current -> transform(current).also(::saveEditableState) }
    }

    /**
     * 把滤光表单放入 [SavedStateHandle]，进程被系统回收后仍保留用户改动。
     */
    private fun saveEditableState(state: IrSettingsUiState) {
        savedStateHandle[SavedStateKey.CONTROL] = state.control
        savedStateHandle[SavedStateKey.FLAG] = state.flag
        savedStateHandle[SavedStateKey.START_TIME] = state.startTime
        savedStateHandle[SavedStateKey.END_TIME] = state.endTime
        savedStateHandle[SavedStateKey.TWO_TIME] = state.twoTime
        savedStateHandle[SavedStateKey.TWO_END] = state.twoEnd
        // Derived from isLoading, so the flag reflects whether the state shown had finished
        // loading.
        savedStateHandle[SavedStateKey.HAS_LOADED] = !state.isLoading
    }

    /**
     * DEVICE_ID must stay "deviceId", the literal that Factory also uses to seed a new handle.
     */
    private object SavedStateKey {
        const val DEVICE_ID = "deviceId"
        const val PASSWORD = "ir_settings_password"
        const val HAS_LOADED = "ir_settings_has_loaded"
        const val CONTROL = "ir_settings_control"
        const val FLAG = "ir_settings_flag"
        const val START_TIME = "ir_settings_start_time"
        const val END_TIME = "ir_settings_end_time"
        const val TWO_TIME = "ir_settings_two_time"
        const val TWO_END = "ir_settings_two_end"
    }

    private companion object {
        /**
         * Rebuilds only the form fields and HAS_LOADED. Blank stored times become "00:00", and
         * isLoading is false when a load had finished, so content shows at once. Error and finish
         * flags start at their defaults.
         */
        fun SavedStateHandle.initialState(): IrSettingsUiState {
            val hasLoaded = get<Boolean>(SavedStateKey.HAS_LOADED).orFalse()
            return IrSettingsUiState(
                deviceId = get<String>(SavedStateKey.DEVICE_ID).orEmpty(),
                control = get<Int>(SavedStateKey.CONTROL) ?: 0,
                flag = get<Int>(SavedStateKey.FLAG) ?: 0,
                startTime = get<String>(SavedStateKey.START_TIME).orEmpty().ifBlank { "00:00" },
                endTime = get<String>(SavedStateKey.END_TIME).orEmpty().ifBlank { "00:00" },
                twoTime = get<String>(SavedStateKey.TWO_TIME).orEmpty().ifBlank { "00:00" },
                twoEnd = get<String>(SavedStateKey.TWO_END).orEmpty().ifBlank { "00:00" },
                isLoading = !hasLoaded
            )
        }
    }

    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val repository: IrSettingsRepository,
        private val savedStateHandle: SavedStateHandle? = null
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // A supplied handle is used as given, but its DEVICE_ID is still overwritten with the
            // factory's deviceId.
            val handle = (savedStateHandle ?: SavedStateHandle(mapOf("deviceId" to deviceId))).apply {
                this[SavedStateKey.DEVICE_ID] = deviceId
            }
            // Always builds IrSettingsViewModel whatever modelClass asks for, hence the unchecked
            // cast.
            return IrSettingsViewModel(handle, deviceRepository, repository) as T
        }
    }
}

/**
 * Treats null as false, for handle reads of a Boolean key that was never written.
 */
private fun Boolean?.orFalse(): Boolean = this == true
