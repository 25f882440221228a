/*
 * Drives a device password-change form: it loads the device's current password, checks user input
 * against it, and submits the change through the password repository. Form text and a has-loaded
 * flag are written to SavedStateHandle, so the initial state is rebuilt from those keys after
 * recreation, while the loaded password lives only in a private field. load() must succeed before
 * submit() does anything, because submit() returns early while that field is null. One-shot
 * navigation goes out on a separate actions flow, and toasts go through the base class's event
 * channel.
 */
package com.pelvivio.look_cam.ui.device.settings.password

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DevicePasswordRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.shouldExitToDeviceHomeAfterConfigWriteFailure
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class DevicePasswordViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val deviceRepository: DeviceRepository,
    private val passwordRepository: DevicePasswordRepository,
) : BaseViewModel<DevicePasswordUiState>(
    initialState = DevicePasswordUiState(
        deviceId = savedStateHandle["deviceId"] ?: "",
        oldPassword = savedStateHandle[STATE_OLD_PASSWORD] ?: "",
        newPassword = savedStateHandle[STATE_NEW_PASSWORD] ?: "",
        confirmPassword = savedStateHandle[STATE_CONFIRM_PASSWORD] ?: "",
        isLoading = !savedStateHandle.get<Boolean>(STATE_HAS_LOADED).orFalse(),
    ),
) {
    /**
     * Passed to launchSingleFlight in submit(); one instance is shared by every submit call on
     * this ViewModel.
     */
    private val submitAction = SingleFlightAction()
    /**
     * No replay and one buffer slot: a late subscriber never receives an earlier action, and
     * tryEmit in emitAction succeeds while that slot is free.
     */
    private val _actions = MutableSharedFlow<DevicePasswordRouteAction>(
        replay = 0,
        extraBufferCapacity = 1,
    )
    val actions: SharedFlow<DevicePasswordRouteAction> = _actions.asSharedFlow()
    /**
     * Holds the password returned by loadDeviceDetail; it is null until a load succeeds and is
     * reset to null by a failed load, which turns submit() into a no-op.
     */
    private var savedPassword: String? = null

    init {
        // Drops any password under the saved-state key, so the device password is not carried in
        // saved state and load() fetches it again.
        savedStateHandle.remove<String>(STATE_SAVED_PASSWORD)
        load()
    }

    /**
     * Read from the handle on each access; falls back to an empty string when the key is missing.
     */
    private val deviceId: String
        get() = savedStateHandle["deviceId"] ?: ""

    override fun onUnhandledException(t: Throwable) {
        // Shows the refresh error only when all three fields are blank; if any text has been
        // typed, it just clears the loading and submitting flags and keeps the form.
        setState {
            it.copy(
                isLoading = false,
                isSubmitting = false,
                isError = it.oldPassword.isBlank() &&
                    it.newPassword.isBlank() &&
                    it.confirmPassword.isBlank(),
                errorMessage = if (it.oldPassword.isBlank() && it.newPassword.isBlank() && it.confirmPassword.isBlank()) {
                    UiText.Resource(R.string.global_refresh_failed)
                } else {
                    null
                },
            )
        }
    }

    fun reload() {
        load()
    }

    fun onOldPasswordChanged(value: String) {
        updateEditableState { copy(oldPassword = value, oldPasswordError = null) }
    }

    fun onNewPasswordChanged(value: String) {
        updateEditableState { copy(newPassword = value, newPasswordError = null) }
    }

    fun onConfirmPasswordChanged(value: String) {
        updateEditableState { copy(confirmPassword = value, confirmPasswordError = null) }
    }

    fun submit() {
        val current = uiState.value
        val oldPassword = current.oldPassword
        val newPassword = current.newPassword
        val confirmPassword = current.confirmPassword
        // Submitting before a successful load silently does nothing.
        val savedPassword = savedPassword ?: return
        if (current.isLoading || current.isSubmitting) return
        // The old password is checked against the one loaded from the device.
        if (oldPassword != savedPassword) {
            setState { it.copy(oldPasswordError = UiText.Resource(R.string.dev_setting_acc_pwd_error)) }
            return
        }
        // Checks run in order and stop at the first failure, so only one error shows; for example,
        // a matching old password with a blank new one sets only newPasswordError.
        if (newPassword.isBlank()) {
            setState { it.copy(newPasswordError = UiText.Resource(R.string.dev_setting_acc_pwd_new_required)) }
            return
        }
        // The comparison is exact, whitespace included, so a confirmation of "abc " does not match
        // "abc".
        if (newPassword != confirmPassword) {
            setState { it.copy(confirmPasswordError = UiText.Resource(R.string.dev_setting_acc_pwd_confirm_mismatch)) }
            return
        }

        launchSingleFlight(viewModelScope, submitAction) {
            // Setting isSubmitting here makes the guard above reject further submits until a
            // result arrives.
            setState { it.copy(isSubmitting = true) }
            when (val result = passwordRepository.changePassword(deviceId, oldPassword, newPassword)) {
                is AppResult.Success -> {
                    setState {
                        // finish marks the form done, and saving here writes the current fields
                        // along with the has-loaded flag.
                        it.copy(isSubmitting = false, finish = true).also(::saveEditableState)
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_setting_acc_pwd_success)))
                }
                is AppResult.Error -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                    // The toast is shown first; navigation to device home is emitted only when the
                    // error extension says the failed write requires it.
                    if (result.shouldExitToDeviceHomeAfterConfigWriteFailure()) {
                        emitAction(DevicePasswordRouteAction.ExitToDeviceHome)
                    }
                }
            }
        }
    }

    private fun emitAction(action: DevicePasswordRouteAction) {
        // tryEmit fails only when the single buffer slot is still held for a slow subscriber; then
        // a coroutine suspends on emit until there is room.
        if (!_actions.tryEmit(action)) {
            viewModelScope.launch { _actions.emit(action) }
        }
    }

    private fun load() {
        launchCatching {
            // Clears any earlier error, so reload() can recover from a failed load.
            setState { it.copy(isLoading = true, isError = false, errorMessage = null) }
            when (val result = deviceRepository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    savedPassword = result.data.password
                    setState {
                        // Saving after isLoading becomes false stores has-loaded as true for the
                        // next restore.
                        it.copy(isLoading = false, isError = false, errorMessage = null).also(::saveEditableState)
                    }
                }
                is AppResult.Error -> {
                    savedPassword = null
                    // The error is shown both in state and as a toast.
                    setState { it.copy(isLoading = false, isError = true, errorMessage = result.message) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }

    }

    private fun updateEditableState(reducer: DevicePasswordUiState.() -> DevicePasswordUiState) {
        // Every field edit goes through here, so the typed text is written to SavedStateHandle at
        // once.
        setState { it.reducer().also(::saveEditableState) }
    }

    private fun saveEditableState(state: DevicePasswordUiState) {
        savedStateHandle[STATE_OLD_PASSWORD] = state.oldPassword
        savedStateHandle[STATE_NEW_PASSWORD] = state.newPassword
        savedStateHandle[STATE_CONFIRM_PASSWORD] = state.confirmPassword
        // Stored as the inverse of isLoading and read back by the constructor when it sets the
        // initial isLoading.
        savedStateHandle[STATE_HAS_LOADED] = !state.isLoading
    }

    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val passwordRepository: DevicePasswordRepository,
        private val savedStateHandle: SavedStateHandle? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Without a supplied handle, a new one is seeded with deviceId; the put below
            // overwrites any stale deviceId in a supplied handle.
            val handle = savedStateHandle ?: SavedStateHandle(mapOf("deviceId" to deviceId))
            handle["deviceId"] = deviceId
            // Ignores modelClass and always builds this ViewModel, hence the unchecked cast.
            return DevicePasswordViewModel(handle, deviceRepository, passwordRepository) as T
        }
    }

    /**
     * Saved-state keys; STATE_SAVED_PASSWORD is only ever removed, in init.
     */
    private companion object {
        const val STATE_OLD_PASSWORD = "device_password_old_password"
        const val STATE_NEW_PASSWORD = "device_password_new_password"
        const val STATE_CONFIRM_PASSWORD = "device_password_confirm_password"
        const val STATE_HAS_LOADED = "device_password_has_loaded"
        const val STATE_SAVED_PASSWORD = "device_password_saved_password"
    }
}
