/*
 * Drives the add-device menu screen. It chooses a Wi-Fi or AP guide, checks the phone's current
 * network when the user continues, and then either opens LAN search or connects to the device
 * whose hotspot the phone has joined. One-off navigation and messages go out on the actions flow,
 * while lasting screen data lives in the state kept by BaseViewModel. A hotspot connection runs as
 * a single-flight coroutine that loads the device list, picks a password, connects through the
 * provisioning repository and registers devices that are new. showGuide must run first, because
 * continueGuide and refreshGuideNetwork do nothing while guideMode is null.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.WifiNetworkSnapshot
import com.pelvivio.look_cam.common.network.WifiNetworkType
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.repository.device.ApDeviceProvisioningRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class AddDeviceMenuViewModel(
    private val deviceRepository: DeviceRepository,
    private val apDeviceProvisioningRepository: ApDeviceProvisioningRepository,
    private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
    private val logger: Logger = NoOpAddDeviceMenuLogger,
) : BaseViewModel<AddDeviceMenuUiState>(AddDeviceMenuUiState()) {
    /**
     * Passed to launchSingleFlight so that repeated taps on continue share one connection attempt.
     */
    private val continueAction = SingleFlightAction()
    /**
     * Kept so that cancelApConnection can cancel the running attempt; the attempt's own finally
     * block clears it.
     */
    private var apConnectionJob: Job? = null
    /**
     * Id of the device now being connected. The finally block compares against it, so a finished
     * attempt clears only its own bookkeeping and leaves a newer one alone.
     */
    private var activeApDeviceId: String? = null

    /**
     * Has no replay, so an action emitted while no collector is subscribed is dropped rather than
     * delivered later. The one-slot buffer lets tryEmit succeed when the collector is slightly
     * behind.
     */
    private val _actions = MutableSharedFlow<AddDeviceMenuAction>(extraBufferCapacity = 1)
    val actions = _actions.asSharedFlow()

    fun showGuide(mode: AddDeviceLanMode) {
        // Builds a new state instead of copying, so every field except the two network fields goes
        // back to its constructor default.
        setState {
            AddDeviceMenuUiState(
                titleResId = if (mode == AddDeviceLanMode.Wifi) {
                    R.string.add_menu_wifi
                } else {
                    R.string.add_menu_ap
                },
                guideMode = mode,
                currentWifiName = it.currentWifiName,
                currentNetworkType = it.currentNetworkType,
            )
        }
    }

    fun refreshGuideNetwork(snapshot: WifiNetworkSnapshot) {
        // A snapshot that arrives before a guide is shown is ignored, so the menu state stays as
        // it is.
        if (uiState.value.guideMode == null) return
        setState {
            it.copy(
                currentWifiName = snapshot.ssid,
                currentNetworkType = snapshot.type,
            )
        }
    }

    fun continueGuide(snapshot: WifiNetworkSnapshot) {
        // The mode is read before the refresh; refreshing changes only the network fields, not
        // guideMode.
        val mode = uiState.value.guideMode ?: return
        refreshGuideNetwork(snapshot)
        when (snapshot.type) {
            WifiNetworkType.DeviceAp -> {
                // An AP network with a blank SSID cannot give a device id, so the user gets the
                // message tied to that resource.
                if (snapshot.ssid.isBlank()) {
                    emitAction(
                        AddDeviceMenuAction.ShowMessage(
                            UiText.Resource(R.string.add_menu_ap_location_permission_required),
                        ),
                    )
                    return
                }
                connectCurrentApDevice(mode, snapshot.ssid)
            }
            WifiNetworkType.RouterWifi -> {
                // Router Wi-Fi is accepted only in Wifi mode. AP mode needs the phone to be on the
                // device's own hotspot.
                if (mode == AddDeviceLanMode.Wifi) {
                    emitAction(AddDeviceMenuAction.OpenLanSearch(mode))
                } else {
                    emitAction(
                        AddDeviceMenuAction.ShowMessage(
                            UiText.Resource(R.string.add_menu_ap_network_required),
                        ),
                    )
                }
            }
            WifiNetworkType.NotWifi -> emitAction(
                AddDeviceMenuAction.ShowMessage(
                    UiText.Resource(R.string.add_menu_ap_network_required),
                ),
            )
        }
    }

    fun showMenu() {
        setState { AddDeviceMenuUiState() }
    }

    fun cancelApConnection() {
        // Does nothing unless an attempt is shown as running, so the provisioning repository is
        // never cancelled twice for an idle screen.
        if (!uiState.value.isConnectingApDevice) return
        val deviceId = activeApDeviceId
        setState { it.copy(isConnectingApDevice = false) }
        apConnectionJob?.cancel()
        apConnectionJob = null
        activeApDeviceId = null
        // The repository cancel runs in its own coroutine, since the connection job it would
        // otherwise use has just been cancelled.
        viewModelScope.launch {
            if (!deviceId.isNullOrBlank()) {
                apDeviceProvisioningRepository.cancel(deviceId)
                logger.i(TAG, "apProvision.cancel device=$deviceId")
            }
        }
    }

    private fun connectCurrentApDevice(mode: AddDeviceLanMode, ssid: String) {
        val deviceId = parseApDeviceId(ssid)
        if (deviceId == null) {
            emitAction(
                AddDeviceMenuAction.ShowMessage(
                    UiText.Resource(R.string.add_menu_ap_device_not_found),
                ),
            )
            return
        }

        // Set before launching, so that cancelApConnection can read it while the attempt is still
        // being set up.
        activeApDeviceId = deviceId
        apConnectionJob = launchSingleFlight(
            scope = viewModelScope,
            action = continueAction,
        ) {
            setState { it.copy(isConnectingApDevice = true) }
            try {
                // On success, Wifi mode goes on to Wi-Fi configuration and AP mode finishes the
                // add. Any error's message is shown as it is.
                when (val result = connectAndEnsureDevice(deviceId)) {
                    is AppResult.Success -> if (mode == AddDeviceLanMode.Wifi) {
                        emitAction(AddDeviceMenuAction.OpenWifiConfig(deviceId))
                    } else {
                        emitAction(AddDeviceMenuAction.CompleteAdd(deviceId))
                    }
                    is AppResult.Error -> emitAction(
                        AddDeviceMenuAction.ShowMessage(result.message),
                    )
                }
            } finally {
                // After cancelApConnection has run, activeApDeviceId is already null, so this
                // check fails and the fields are left as cancel left them.
                if (activeApDeviceId == deviceId) {
                    activeApDeviceId = null
                    apConnectionJob = null
                }
                // Runs on success, error and cancellation, so the connecting indicator never stays
                // on.
                setState { it.copy(isConnectingApDevice = false) }
            }
        }
    }

    // Connects to the device's hotspot; devices not yet known are added with the default password.
    private suspend fun connectAndEnsureDevice(deviceId: String): AppResult<Unit> {
        // If loading the list fails, the method returns before any hotspot connection is tried.
        val deviceDirectory = when (val result = deviceRepository.loadDevices()) {
            is AppResult.Success -> result.data
            is AppResult.Error -> return result
        }
        // Example: when the list holds a different id, isNewDevice is true and the default
        // password is used without loading any device detail.
        val isNewDevice = deviceDirectory.none { it.deviceId == deviceId }
        val password = if (isNewDevice) {
            DEFAULT_DEVICE_PASSWORD
        } else {
            when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> detailResult.data.password
                is AppResult.Error -> return detailResult
            }
        }

        when (val connectResult = apDeviceProvisioningRepository.connect(deviceId, password)) {
            is AppResult.Success -> {
                // A device that is already known needs no registration once connected.
                if (!isNewDevice) return AppResult.Success(Unit)
                return when (
                    val addResult = deviceRepository.addDevice(
                        deviceId = deviceId,
                        alias = deviceId,
                        password = DEFAULT_DEVICE_PASSWORD,
                    )
                ) {
                    is AppResult.Success -> {
                        // A newly added device is recorded as not expecting a 4G network, and the
                        // review tracker counts a device as present.
                        deviceRepository.updateExpectedNetworkTypeCache(
                            deviceId = deviceId,
                            expectedFourG = false,
                        )
                        reviewPromptTracker.recordDevicePresent()
                        AppResult.Success(Unit)
                    }
                    is AppResult.Error -> {
                        // If registration fails, the hotspot session opened just before is
                        // cancelled, so it is not left open for a device that was never saved.
                        apDeviceProvisioningRepository.cancel(deviceId)
                        addResult
                    }
                }
            }
            is AppResult.Error -> return connectResult
        }
    }

    private fun parseApDeviceId(ssid: String): String? {
        // The SSID is trimmed, converted by PpcsIdConverter, then trimmed again. Only a result of
        // exactly twelve letters or digits counts as an id; an 11-character result or one holding
        // a hyphen gives null.
        val id = PpcsIdConverter.realToVirtual(ssid.trim()).trim()
        return id.takeIf { candidate ->
            candidate.length == AP_DEVICE_ID_LENGTH && candidate.all { it.isLetterOrDigit() }
        }
    }

    private fun emitAction(action: AddDeviceMenuAction) {
        // tryEmit fails only when the one-slot buffer is full. In that case a coroutine waits for
        // space, so the action is delivered late rather than lost.
        if (!_actions.tryEmit(action)) {
            viewModelScope.launch {
                _actions.emit(action)
            }
        }
    }

    /**
     * Ignores modelClass and always builds an AddDeviceMenuViewModel, so it should be used only
     * for this view model type.
     */
    class Factory(
        private val deviceRepository: DeviceRepository,
        private val apDeviceProvisioningRepository: ApDeviceProvisioningRepository,
        private val reviewPromptTracker: ReviewPromptTracker,
        private val logger: Logger,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AddDeviceMenuViewModel(
                deviceRepository = deviceRepository,
                apDeviceProvisioningRepository = apDeviceProvisioningRepository,
                reviewPromptTracker = reviewPromptTracker,
                logger = logger,
            ) as T
    }

    private companion object {
        /**
         * Tag passed to the logger for the cancel message.
         */
        const val TAG = "AddDeviceMenuVM"
        private const val DEFAULT_DEVICE_PASSWORD = "123456"
        private const val AP_DEVICE_ID_LENGTH = 12
    }
}
