/*
 * Drives a device edit screen. On creation it loads the device's alias, id and password from the
 * repository, unless the saved-state handle records that a load already finished. Every edit is
 * then mirrored back into that handle, so unsaved input can be restored. initialState rebuilds the
 * first state from the same handle keys. save checks the trimmed input, then runs the repository
 * update through launchSingleFlight, targeting the id the screen was opened with, and sets finish
 * on success. Repository errors become toasts.
 */
package com.pelvivio.look_cam.ui.device.detail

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
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight

/**
 * 设备详情页业务编排类，负责接口调用与状态管理。
 */
class DeviceDetailViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val repository: DeviceRepository,
) : BaseViewModel<DeviceDetailUiState>(savedStateHandle.initialState()) {

    /**
     * One instance per view model, passed to every launchSingleFlight call in save.
     */
    private val saveAction = SingleFlightAction()
    /**
     * The id the screen was opened with, written by Factory. It stays fixed while the user edits
     * deviceId, so the update targets the existing record. It is empty if the key is absent.
     */
    private val originalDeviceId: String
        get() = savedStateHandle.get<String>(DEVICE_ID_KEY).orEmpty()

    init {
        // A missing flag counts as false, so a fresh handle always triggers a load.
        if (!savedStateHandle.get<Boolean>(STATE_HAS_LOADED).orFalse()) {
            load()
        }
    }

    override fun onUnhandledException(t: Throwable) {
        setState {
            // Any non-blank field counts as data already on screen. For example, alias "Cam" with
            // blank id and password gives isError false and no errorMessage.
            val hasCachedData = it.alias.isNotBlank() || it.deviceId.isNotBlank() || it.password.isNotBlank()
            it.copy(
                isLoading = false,
                isSaving = false,
                isError = !hasCachedData,
                errorMessage = if (!hasCachedData) UiText.Resource(R.string.global_refresh_failed) else null,
            )
        }
    }

    /** 页面重试加载。 */
    fun reload() {
        load()
    }

    /** 更新备注，并实时写入状态快照。 */
    fun onAliasChanged(value: String) {
        updateEditableState { it.copy(alias = value) }
    }

    /** 更新设备编号。 */
    fun onDeviceIdChanged(value: String) {
        updateEditableState { it.copy(deviceId = value, deviceIdError = null) }
    }

    /** 更新密码。 */
    fun onPasswordChanged(value: String) {
        updateEditableState { it.copy(password = value, passwordError = null) }
    }

    /** 保存设备名称与连接密码。 */
    fun save() {
        val current = uiState.value
        val deviceId = current.deviceId.trim()
        val password = current.password.trim()
        // A blank alias falls back to the trimmed id. For example, alias "  " with id " A1 " saves
        // alias "A1".
        val alias = current.alias.trim().ifBlank { deviceId }

        if (deviceId.isBlank()) {
            setState {
                it.copy(
                    deviceIdError = UiText.Resource(R.string.device_add_id_invalid),
                )
            }
            return
        }
        // Length is checked after trimming, so "123 " becomes "123" and is rejected. Each failed
        // check only sets the field error and returns before any repository call. The matching
        // change handler clears that error.
        if (password.length < 4) {
            setState {
                it.copy(
                    passwordError = UiText.Resource(R.string.device_add_pwd_invalid),
                )
            }
            return
        }

        launchSingleFlight(viewModelScope, saveAction) {
            setState { it.copy(isSaving = true, isError = false, errorMessage = null) }
            // The first argument is the id the record was opened under. The rest are the new
            // trimmed values.
            when (val result = repository.updateDeviceConnectionInfo(originalDeviceId, deviceId, alias, password)) {
                is AppResult.Success -> {
                    // The trimmed values replace the raw input, so the fields show what was
                    // stored. They are also persisted to the handle.
                    setState {
                        it.copy(
                            isSaving = false,
                            alias = alias,
                            deviceId = deviceId,
                            password = password,
                            finish = true,
                        ).also(::saveEditableState)
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_save_success)))
                }

                is AppResult.Error -> {
                    // Only the saving flag is reset. The user's untrimmed input stays in the
                    // fields.
                    setState { it.copy(isSaving = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    private fun load() {
        // Every flag is reset before querying, including finish and both field errors.
        launchCatching {
            setState {
                it.copy(
                    isLoading = true,
                    isSaving = false,
                    isError = false,
                    errorMessage = null,
                    deviceIdError = null,
                    passwordError = null,
                    finish = false,
                )
            }
            when (val result = repository.loadDeviceDetail(originalDeviceId)) {
                is AppResult.Success -> setState {
                    it.copy(
                        isLoading = false,
                        isError = false,
                        errorMessage = null,
                        alias = result.data.alias,
                        deviceId = result.data.deviceId,
                        password = result.data.password,
                    ).also(::saveEditableState)
                }

                is AppResult.Error -> {
                    setState {
                        it.copy(
                            isLoading = false,
                            isError = true,
                            errorMessage = result.message,
                        )
                    }
                    // An error both switches the page to its error state and shows the message as
                    // a toast.
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * All three change handlers pass through here, so the handle always mirrors the latest edited
     * state.
     */
    private fun updateEditableState(reducer: (DeviceDetailUiState) -> DeviceDetailUiState) {
        setState { current ->
            reducer(current).also(::saveEditableState)
        }
    }

    private fun saveEditableState(state: DeviceDetailUiState) {
        savedStateHandle[STATE_ALIAS] = state.alias
        savedStateHandle[STATE_EDIT_DEVICE_ID] = state.deviceId
        savedStateHandle[STATE_PASSWORD] = state.password
        // The flag is derived from isLoading. An edit made while loading stores false, so a
        // restored view model loads again. After a successful load, this is rewritten as true.
        savedStateHandle[STATE_HAS_LOADED] = !state.isLoading
    }

    /**
     * These key strings are repeated as literals in initialState and must stay identical.
     */
    private companion object {
        private const val DEVICE_ID_KEY = "deviceId"
        private const val STATE_ALIAS = "device_detail_alias"
        private const val STATE_EDIT_DEVICE_ID = "device_detail_edit_device_id"
        private const val STATE_PASSWORD = "device_detail_password"
        private const val STATE_HAS_LOADED = "device_detail_has_loaded"
    }

    /**
     * 设备详情页状态工厂。
     */
    class Factory(
        private val deviceId: String,
        private val repository: DeviceRepository,
        private val savedStateHandle: SavedStateHandle? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The given handle is reused when one is supplied. The deviceId key is overwritten
            // either way, so the factory's id wins over any restored value.
            val handle = (savedStateHandle ?: SavedStateHandle(mapOf(DEVICE_ID_KEY to deviceId)))
                .also { it[DEVICE_ID_KEY] = deviceId }
            return DeviceDetailViewModel(
                savedStateHandle = handle,
                repository = repository,
            ) as T
        }
    }
}

/**
 * 恢复设备详情页未保存状态；有缓存时不重新接管 loading 骨架屏。
 */
private fun SavedStateHandle.initialState(): DeviceDetailUiState {
    // When a load has completed, isLoading starts false, so the restored fields show without the
    // loading skeleton.
    val hasLoaded = get<Boolean>("device_detail_has_loaded").orFalse()
    return DeviceDetailUiState(
        alias = get<String>("device_detail_alias").orEmpty(),
        deviceId = get<String>("device_detail_edit_device_id").orEmpty(),
        password = get<String>("device_detail_password").orEmpty(),
        isLoading = !hasLoaded,
    )
}

/**
 * Null counts as false.
 */
private fun Boolean?.orFalse(): Boolean = this == true
