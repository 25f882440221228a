/*
 * Drives a device Wi-Fi setup screen. It loads the device's current network and the list of
 * networks, sends new credentials to the device, then waits for the device to come back online
 * while a 30-second countdown is shown. The device password is fetched once through the device
 * repository and reused for every Wi-Fi repository call. Configuring and later extra waiting share
 * one single-flight guard and the pending credentials, which are saved only after a confirmed
 * reconnect. Screen state goes through setState, one-off toasts through emitEvent, and navigation
 * requests through the actions flow.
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
import com.pelvivio.look_cam.repository.device.WifiConfigConnectionMode
import com.pelvivio.look_cam.repository.device.WifiConfigRepository
import com.pelvivio.look_cam.repository.device.WifiReconnectPolicy
import com.pelvivio.look_cam.repository.device.shouldExitToDeviceHomeAfterConfigWriteFailure
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class WifiConfigViewModel(
    private val deviceId: String,
    private val deviceRepository: DeviceRepository,
    private val wifiConfigRepository: WifiConfigRepository,
    private val connectionMode: WifiConfigConnectionMode = WifiConfigConnectionMode.Default,
) : BaseViewModel<WifiConfigPageState>(WifiConfigPageState(deviceId = deviceId)) {

    /**
     * Separate guards keep a list refresh independent of provisioning, while configureWifi and
     * continueWaitingForReconnect both pass through configureAction.
     */
    private val configureAction = SingleFlightAction()
    private val refreshAction = SingleFlightAction()

    /**
     * One extra buffer slot lets tryEmit succeed without suspending while a collector is busy;
     * emitAction handles the case where that slot is full.
     */
    private val _actions = MutableSharedFlow<WifiConfigRouteAction>(extraBufferCapacity = 1)
    val actions: SharedFlow<WifiConfigRouteAction> = _actions.asSharedFlow()

    /**
     * Holds the current configure or continue-waiting run so cancelProvisioning can stop it; each
     * run sets it back to null in its finally block.
     */
    private var configureJob: Job? = null
    private var reconnectCountdownJob: Job? = null

    private var hasEntered = false
    /**
     * Empty means not loaded yet; ensureDevicePassword fills it on first use, and later calls
     * reuse it.
     */
    private var devicePassword = ""
    /**
     * Set only after the device accepts new credentials. It is kept across a reconnect timeout so
     * continueWaitingForReconnect can resume, and cleared on success, on failure or when leaving
     * for device home.
     */
    private var pendingWifiCredentials: PendingWifiCredentials? = null

    fun onEnter() {
        // Makes the initial load, which navigates up on failure, run once per view model even if
        // the screen is entered again.
        if (hasEntered) return
        hasEntered = true

        launchCatching {
            reloadWifiConfig(exitOnFailure = true)
        }
    }

    fun refreshWifiList() {
        launchSingleFlight(viewModelScope, refreshAction) {
            // Unlike the first load, a failed refresh only shows a toast and keeps the user on the
            // screen.
            reloadWifiConfig(exitOnFailure = false)
        }
    }

    fun configureWifi(
        ssid: String,
        wifiPassword: String,
    ) {
        configureJob = launchSingleFlight(viewModelScope, configureAction) {
            // Marks provisioning before the repository call; the finally block below undoes it
            // after success, error or cancellation.
            beginProvisioning()
            try {
                val configureWifiResult = wifiConfigRepository.configureWifi(
                    deviceId = deviceId,
                    password = devicePassword,
                    ssid = ssid,
                    wifiPassword = wifiPassword,
                    connectionMode = connectionMode,
                )
                when (configureWifiResult) {
                    is AppResult.Success -> {
                        val pendingCredentials = PendingWifiCredentials(
                            ssid = ssid,
                            wifiPassword = wifiPassword,
                        )
                        pendingWifiCredentials = pendingCredentials
                        awaitReconnect(pendingCredentials)
                    }

                    is AppResult.Error -> {
                        handleConfigureFailure(configureWifiResult)
                    }
                }
            } finally {
                // Also runs on cancellation, so stopping the job resets the provisioning flag, the
                // countdown and the progress message.
                finishProvisioning()
                configureJob = null
            }
        }
    }

    fun continueWaitingForReconnect() {
        // Resumes only when an earlier attempt left credentials behind after a timeout; otherwise
        // there is nothing to wait for.
        val pendingCredentials = pendingWifiCredentials ?: return
        configureJob = launchSingleFlight(viewModelScope, configureAction) {
            beginProvisioning()
            try {
                awaitReconnect(pendingCredentials)
            } finally {
                finishProvisioning()
                configureJob = null
            }
        }
    }

    fun returnToDeviceHomeAfterReconnectTimeout() {
        // Acts only while the timeout choice is pending, so a stray call at another time does
        // nothing.
        if (!uiState.value.isReconnectTimeoutDecisionPending) return
        finishWaitingAndReturnToDeviceHome()
    }

    fun returnToDeviceHomeDuringReconnect() {
        if (!uiState.value.isWifiProvisioning) return
        // Cancelling the running job lets its finally block reset provisioning; the next call then
        // drops the pending credentials and requests the return.
        cancelProvisioning()
        finishWaitingAndReturnToDeviceHome()
    }

    private fun finishWaitingAndReturnToDeviceHome() {
        reconnectCountdownJob?.cancel()
        reconnectCountdownJob = null
        pendingWifiCredentials = null
        setState {
            it.copy(
                progressMessage = null,
                isWifiProvisioning = false,
                reconnectSecondsRemaining = null,
                isReconnectTimeoutDecisionPending = false,
                shouldRefreshStatusOnExit = true,
            )
        }
        emitAction(WifiConfigRouteAction.ReturnToDeviceHome)
    }

    private suspend fun awaitReconnect(pendingCredentials: PendingWifiCredentials) {
        // The countdown is for display only and runs alongside the repository wait without ending
        // it; finishProvisioning cancels it once the wait returns.
        startReconnectCountdown()
        when (
            val awaitReconnectResult =
                wifiConfigRepository.awaitDeviceReconnect(
                    deviceId = deviceId,
                    password = devicePassword,
                    connectionMode = connectionMode,
                )
        ) {
            is AppResult.Success -> {
                pendingWifiCredentials = null
                // The new Wi-Fi password is stored only after the device has reconnected, so on
                // the failure and timeout paths shown here nothing is saved.
                wifiConfigRepository.saveWifiPassword(
                    ssid = pendingCredentials.ssid,
                    wifiPassword = pendingCredentials.wifiPassword,
                )
                setState { current ->
                    current.copy(
                        shouldRefreshStatusOnExit = false,
                    )
                }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_setting_wifi_scuuess)))
                emitAction(WifiConfigRouteAction.CompleteSuccess)
            }

            is AppResult.Error -> {
                // 10001: the device did not reconnect in time; let the user decide what to do
                if (awaitReconnectResult.code == WifiReconnectPolicy.TIMEOUT_ERROR_CODE) {
                    // Credentials stay pending so the user can keep waiting; the caller's finally
                    // still clears the spinner and the countdown.
                    setState {
                        it.copy(
                            isReconnectTimeoutDecisionPending = true,
                        )
                    }
                } else {
                    handleConfigureFailure(awaitReconnectResult)
                }
            }
        }
    }

    private fun beginProvisioning() {
        setState {
            // Clearing the timeout flag here hides the timeout choice as soon as
            // continueWaitingForReconnect resumes waiting.
            it.copy(
                isWifiProvisioning = true,
                reconnectSecondsRemaining = null,
                isReconnectTimeoutDecisionPending = false,
            )
        }
        setProgress(UiText.Resource(R.string.wait))
    }

    private fun finishProvisioning() {
        reconnectCountdownJob?.cancel()
        reconnectCountdownJob = null
        setState {
            it.copy(
                isWifiProvisioning = false,
                reconnectSecondsRemaining = null,
            )
        }
        clearProgress()
    }

    private fun startReconnectCountdown() {
        reconnectCountdownJob?.cancel()
        setProgress(UiText.Resource(R.string.dev_setting_wifi_waiting))
        setState { it.copy(reconnectSecondsRemaining = RECONNECT_TIMEOUT_SECONDS) }
        reconnectCountdownJob = viewModelScope.launch {
            // Example: the state shows 30 at once, 29 after one second, and so on down to 0 after
            // thirty seconds, thirty updates in all; the job is cancelled earlier if the wait ends
            // first.
            for (secondsLeft in (RECONNECT_TIMEOUT_SECONDS - 1) downTo 0) {
                delay(ONE_SECOND_MS)
                setState { it.copy(reconnectSecondsRemaining = secondsLeft) }
            }
        }
    }

    fun cancelProvisioning(): Boolean {
        // Returns false when there is no run or it has already finished, and true when a cancel
        // was requested; cancellation is cooperative, so the run's finally block may complete
        // slightly later.
        val activeConfigureJob = configureJob ?: return false
        if (!activeConfigureJob.isActive) return false
        activeConfigureJob.cancel()
        return true
    }

    private fun setProgress(message: UiText) {
        setState { it.copy(progressMessage = message) }
    }

    private fun clearProgress() {
        // Returning the same object when the message is already null leaves the state untouched.
        setState { current ->
            if (current.progressMessage == null) current else current.copy(progressMessage = null)
        }
    }

    private fun emitAction(action: WifiConfigRouteAction) {
        // When the one-slot buffer is full, tryEmit returns false; the fallback coroutine then
        // suspends on emit until room frees, so the action is delayed rather than dropped.
        val delivered = _actions.tryEmit(action)
        if (!delivered) {
            viewModelScope.launch {
                _actions.emit(action)
            }
        }
    }

    private suspend fun reloadWifiConfig(exitOnFailure: Boolean) {
        setProgress(UiText.Resource(R.string.global_refresh_loading))
        try {
            // An early return here still passes through finally, so the loading message is
            // cleared.
            if (!ensureDevicePassword(exitOnFailure)) return

            when (
                val loadWifiConfigResult =
                    wifiConfigRepository.loadWifiConfig(
                        deviceId = deviceId,
                        password = devicePassword,
                        connectionMode = connectionMode,
                    )
            ) {
                is AppResult.Success -> {
                    val wifiConfig = loadWifiConfigResult.data
                    setState {
                        it.copy(
                            connectedSsid = wifiConfig.connectedSsid,
                            items = wifiConfig.items,
                        )
                    }
                }

                is AppResult.Error -> {
                    emitEvent(UiEvent.Toast(loadWifiConfigResult.message))
                    // Only the first load passes true, so a failure on entry leaves the screen
                    // while a manual refresh does not.
                    if (exitOnFailure) {
                        emitAction(WifiConfigRouteAction.NavigateUp)
                    }
                }
            }
        } finally {
            clearProgress()
        }
    }

    private suspend fun ensureDevicePassword(exitOnFailure: Boolean): Boolean {
        // A cached password skips the device-detail request on every later load.
        if (devicePassword.isNotEmpty()) return true

        when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
            is AppResult.Success -> {
                devicePassword = detailResult.data.password
                return true
            }

            is AppResult.Error -> {
                emitEvent(UiEvent.Toast(detailResult.message))
                if (exitOnFailure) {
                    emitAction(WifiConfigRouteAction.NavigateUp)
                }
                return false
            }
        }
    }

    private fun handleConfigureFailure(error: AppResult.Error) {
        pendingWifiCredentials = null
        setState {
            it.copy(
                shouldRefreshStatusOnExit = true,
            )
        }
        emitEvent(UiEvent.Toast(error.message))
        // Whether to leave the screen depends on the error itself; otherwise the user stays on the
        // Wi-Fi list and can try again.
        if (error.shouldExitToDeviceHomeAfterConfigWriteFailure()) {
            emitAction(WifiConfigRouteAction.ReturnToDeviceHome)
        }
    }

    /**
     * Carries the SSID and Wi-Fi password from a successful configure write to a confirmed
     * reconnect.
     */
    private data class PendingWifiCredentials(
        val ssid: String,
        val wifiPassword: String,
    )

    companion object {
        /**
         * Sets only the countdown shown to the user; the wait itself is ended by the repository's
         * result.
         */
        private const val RECONNECT_TIMEOUT_SECONDS = 30
        private const val ONE_SECOND_MS = 1_000L
    }

    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val wifiConfigRepository: WifiConfigRepository,
        private val connectionMode: WifiConfigConnectionMode = WifiConfigConnectionMode.Default,
    ) : ViewModelProvider.Factory {
        /**
         * The factory ignores modelClass and always builds this view model, hence the unchecked
         * cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return WifiConfigViewModel(
                deviceId = deviceId,
                deviceRepository = deviceRepository,
                wifiConfigRepository = wifiConfigRepository,
                connectionMode = connectionMode,
            ) as T
        }
    }
}
