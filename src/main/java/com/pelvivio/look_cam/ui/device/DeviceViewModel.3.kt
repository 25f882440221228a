package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsTimeFlagRequest
import com.pelvivio.look_cam.ppcs.protocol.session.timeFlag
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.isSuccess
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight

class DeviceViewModel(
    private val repository: DeviceRepository,
    private val sessionManager: PpcsSessionManager
) : BaseViewModel<DeviceUiState>(DeviceUiState(isLoading = true)) {
    private val timeFlagAction = SingleFlightAction()

    private companion object

    /**
     * 发送时间标志。
     */
    fun sendTimeFlag(deviceId: String) {
        // Surrounding whitespace is dropped so the lookup and commands use the same key, and a
        // blank id returns before anything is launched.
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        // The row is read once, before launching, so later steps use the state as it was when the
        // call was made, even if the list changes meanwhile.
        val row = uiState.value.devices.firstOrNull { it.deviceId == normalizedDeviceId }
        viewModelScope.launchSingleFlight(action = timeFlagAction) {
            // With no matching row, the next status is worked out from 0.
            val nextTimeStatus = resolveNextTimeFlagStatus(
                currentTimeStatus = row?.timeStatus ?: 0,
                fallbackTimeStatus = 0
            )
            val quickResult = sessionManager.timeFlag(
                uid = normalizedDeviceId,
                request = PpcsTimeFlagRequest(nextTimeStatus)
            )
            // Both the transport result and the device's own reply must report success before
            // local state changes.
            if (quickResult is PpcsTypedCommandResult.Success && quickResult.value.isSuccess()) {
                syncTimeFlagState(
                    deviceId = normalizedDeviceId,
                    supportsTimeFlag = row?.supportsTimeFlag ?: true,
                    timeStatus = nextTimeStatus,
                    resolvedStatus = DeviceStatus.Online
                )
                emitEvent(
                    UiEvent.Toast(
                        UiText.Resource(R.string.global_operation_succeed)
                    )
                )
                return@launchSingleFlight
            }
            // Only NotConnected goes on to the config-session retry. Every other failure ends here
            // with a generic toast.
            if (quickResult !is PpcsTypedCommandResult.NotConnected) {
                emitEvent(
                    UiEvent.Toast(
                        UiText.Resource(R.string.global_operation_failed)
                    )
                )
                return@launchSingleFlight
            }
            // No live session: open a config session with the stored password and retry there.
            val detail = when (val loadResult = repository.loadDeviceDetail(normalizedDeviceId)) {
                is AppResult.Error -> {
                    // If the detail cannot be loaded, there is no password to log in with, so no
                    // session is attempted.
                    emitEvent(UiEvent.Toast(loadResult.message))
                    return@launchSingleFlight
                }

                is AppResult.Success -> loadResult.data
            }
            when (
                val acquire = sessionManager.acquireSession(
                    request = PpcsSessionConnectRequest(
                        uid = normalizedDeviceId,
                        devicePassword = detail.password
                    ),
                    purpose = PpcsSessionPurpose.Config
                )
            ) {
                is PpcsSessionAcquireResult.Success -> {
                    val lease = acquire.lease
                    // The lease is closed in the finally block on every path, including the early
                    // return when the feature is unsupported.
                    try {
                        val response = lease.loginResponse
                        if (!response.supportsTimeFlag) {
                            emitEvent(
                                UiEvent.Toast(
                                    UiText.Resource(R.string.device_time_flag_not_supported)
                                )
                            )
                            return@launchSingleFlight
                        }
                        val localTimeStatus = row?.timeStatus ?: 0
                        // A status of 0 from the device falls back to the local one. For example,
                        // a device value of 0 with a local value of 2 gives 2.
                        val deviceTimeStatus = response.timeStatus.takeIf { it != 0 } ?: localTimeStatus
                        val sessionTimeStatus = resolveNextTimeFlagStatus(
                            currentTimeStatus = localTimeStatus,
                            fallbackTimeStatus = deviceTimeStatus
                        )
                        val sessionResult = sessionManager.timeFlag(
                            uid = normalizedDeviceId,
                            request = PpcsTimeFlagRequest(sessionTimeStatus)
                        )
                        if (sessionResult is PpcsTypedCommandResult.Success && sessionResult.value.isSuccess()) {
                            // Support is stored as true here because the login response has just
                            // confirmed it.
                            syncTimeFlagState(
                                deviceId = normalizedDeviceId,
                                supportsTimeFlag = true,
                                timeStatus = sessionTimeStatus,
                                resolvedStatus = DeviceStatus.Online
                            )
                            emitEvent(
                                UiEvent.Toast(
                                    UiText.Resource(R.string.global_operation_succeed)
                                )
                            )
                        } else {
                            emitEvent(
                                UiEvent.Toast(
                                    UiText.Resource(R.string.global_operation_failed)
                                )
                            )
                        }
                    } finally {
                        // Failures while closing the lease are ignored.
                        runCatching { lease.close() }
                    }
                }

                is PpcsSessionAcquireResult.Failure -> {
                    emitEvent(
                        UiEvent.Toast(
                            acquire.state.toOperationStatusUiText(
                                alias = detail.alias,
                                deviceId = detail.deviceId
                            )
                        )
                    )
                }
            }
        }
    }
}
