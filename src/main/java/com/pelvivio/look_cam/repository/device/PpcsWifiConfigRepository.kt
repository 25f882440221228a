/*
 * Reads and writes a camera's Wi-Fi settings over a PPCS session, then waits for the camera to
 * come back after it switches networks. Each public operation trims and checks the device id, runs
 * its device commands inside a lease from the session manager, and turns any non-success command
 * result into an AppResult.Error with a UI message. configureWifi is meant to be followed by
 * awaitDeviceReconnect, which polls the shared session state until the old session is gone and a
 * new connect succeeds, fails or times out. Saved Wi-Fi passwords go to a separate store keyed by
 * SSID.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.prefs.WifiPasswordStore
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfoLogged
import com.pelvivio.look_cam.ppcs.protocol.wifi.PpcsOpenWifiRequest
import com.pelvivio.look_cam.ppcs.protocol.wifi.PpcsSearchWifiListRequest
import com.pelvivio.look_cam.ppcs.protocol.wifi.PpcsWifiListItemResponse
import com.pelvivio.look_cam.ppcs.protocol.wifi.openWifiLogged
import com.pelvivio.look_cam.ppcs.protocol.wifi.searchWifiListLogged
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

/**
 * isApModeWifi reports whether the phone is still on the camera's own access point. With the
 * default lambda it always answers no, so in DeviceAp mode the AP exit counts as seen on the first
 * poll.
 */
class PpcsWifiConfigRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager,
    private val wifiPasswordStore: WifiPasswordStore,
    private val isApModeWifi: () -> Boolean = { false }
) : BaseRepository(), WifiConfigRepository {
    companion object {
        private const val TAG = "PpcsWifiConfigRepo"
    }

    // Device info is fetched before the Wi-Fi list inside one lease. If either command fails, the
    // lambda returns a generic error at once and the remaining command is not sent.
    override suspend fun loadWifiConfig(
        deviceId: String,
        password: String,
        connectionMode: WifiConfigConnectionMode
    ): AppResult<WifiConfigState> {
        val normalizedDeviceId = deviceId.trim()
        // A blank or whitespace-only id is rejected before any logging or session work, so no
        // lease is taken.
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logger.logConfigReadStart(TAG, "wifi.load", normalizedDeviceId)
        val result: AppResult<WifiConfigState> = safeCallResult {
            sessionManager.withConfigLease(
                logger = logger,
                tag = TAG,
                operation = "wifi.load",
                deviceId = normalizedDeviceId,
                password = password,
                lanSearch = lanSearch(connectionMode),
                mapConnectFailure = ::mapConnectFailure
            ) {
                val unknownErrorMessage = UiText.Resource(R.string.global_operation_failed)
                val devInfoResult = sessionManager.getDevInfoLogged(
                    logger = logger,
                    tag = TAG,
                    operation = "wifi.load.deviceInfo",
                    deviceId = normalizedDeviceId,
                    request = PpcsGetDevInfoRequest()
                )
                // Only the connected SSID is used from device info; it becomes connectedSsid of
                // the returned state.
                val devInfo = when (devInfoResult) {
                    is PpcsTypedCommandResult.Success -> devInfoResult.value
                    else -> return@withConfigLease AppResult.Error(message = unknownErrorMessage)
                }
                val list = when (val wifiListResult = sessionManager.searchWifiListLogged(
                    logger = logger,
                    tag = TAG,
                    operation = "wifi.load.wifiList",
                    deviceId = normalizedDeviceId,
                    request = PpcsSearchWifiListRequest()
                )) {
                    is PpcsTypedCommandResult.Success -> mapWifiItems(wifiListResult.value.items)
                    else -> return@withConfigLease AppResult.Error(message = unknownErrorMessage)
                }
                val state = WifiConfigState(
                    connectedSsid = devInfo.wifiSsid,
                    items = list
                )
                // The log records only the SSID length and the network count, never the SSID text.
                logger.d(
                    TAG,
                    "config.read.summary op=wifi.load device=$normalizedDeviceId connectedSsidLen=${state.connectedSsid.length} wifiCount=${state.items.size}"
                )
                AppResult.Success(state)
            }
        }
        // Both branches return the result unchanged; the when only chooses which completion log
        // line to write.
        return when (result) {
            is AppResult.Success -> {
                logger.logConfigReadComplete(
                    TAG,
                    "wifi.load",
                    normalizedDeviceId,
                    "connectedSsidLen=${result.data.connectedSsid.length} wifiCount=${result.data.items.size}"
                )
                result
            }
            is AppResult.Error -> {
                logger.logConfigReadFailed(TAG, "wifi.load", normalizedDeviceId, result)
                result
            }
        }
    }

    override suspend fun configureWifi(
        deviceId: String,
        password: String,
        ssid: String,
        wifiPassword: String,
        connectionMode: WifiConfigConnectionMode
    ): AppResult<Unit> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logger.logConfigWriteStart(TAG, "wifi.configure", normalizedDeviceId)
        val result: AppResult<Unit> = safeCallResult {
            // Uses the write-lease variant, unlike loadWifiConfig, with the same lanSearch byte
            // and failure mapper.
            sessionManager.withConfigWriteLeaseRetry(
                logger = logger,
                tag = TAG,
                operation = "wifi.configure",
                deviceId = normalizedDeviceId,
                password = password,
                lanSearch = lanSearch(connectionMode),
                mapConnectFailure = ::mapConnectFailure
            ) {
                val request = PpcsOpenWifiRequest(
                    ssid = ssid,
                    wifiPassword = wifiPassword
                )
                val openWifiResult = sessionManager.openWifiLogged(
                    logger = logger,
                    tag = TAG,
                    operation = "wifi.configure.openWifi",
                    deviceId = normalizedDeviceId,
                    request = request,
                    requestSummary = "ssidLen=${ssid.length} wifiPwd=<redacted> state=1"
                )
                // Every non-success open-Wi-Fi result becomes error code 48101 with the
                // Wi-Fi-failure text, so callers cannot tell the kinds of failure apart here.
                when (openWifiResult) {
                    is PpcsCommandResult.Success -> AppResult.Success(Unit)
                    else -> AppResult.Error(48101, UiText.Resource(R.string.dev_setting_wifi_fail))
                }
            }
        }
        return when (result) {
            is AppResult.Success -> {
                logger.logConfigWriteComplete(TAG, "wifi.configure", normalizedDeviceId, "ssidLen=${ssid.length}")
                result
            }
            is AppResult.Error -> {
                logger.logConfigWriteFailed(TAG, "wifi.configure", normalizedDeviceId, result)
                result
            }
        }
    }

    override suspend fun awaitDeviceReconnect(
        deviceId: String,
        password: String,
        connectionMode: WifiConfigConnectionMode
    ): AppResult<Unit> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        // Tells the finally block whether to release the config session on exit.
        var connected = false
        // Outside DeviceAp mode there is no AP to leave, so the departure condition starts as
        // already met.
        var devApDepartureObserved = connectionMode != WifiConfigConnectionMode.DeviceAp
        var devApDisconnectObserved = false
        var staleSessionReleased = false
        return try {
            withTimeout<AppResult<Unit>>(WifiReconnectPolicy.TIMEOUT_MS) {
                while (true) {
                    // Checked on each pass; once the phone is seen off the camera's AP, the flag
                    // stays true.
                    if (!devApDepartureObserved && !isApModeWifi()) {
                        devApDepartureObserved = true
                        logger.i(TAG, "wifi.reconnect.observedApExit device=$normalizedDeviceId")
                    }
                    val currentState = sessionManager.state(normalizedDeviceId).value
                    // These four states end the wait at once with a mapped error instead of
                    // waiting out the timeout.
                    if (currentState == PpcsSessionState.PasswordError ||
                        currentState == PpcsSessionState.ConnectOver ||
                        currentState == PpcsSessionState.InvalidId ||
                        currentState == PpcsSessionState.Denied
                    ) {
                        logger.w(TAG, "wifi.reconnect.failed device=$normalizedDeviceId state=$currentState")
                        return@withTimeout AppResult.Error(message = mapConnectFailure(currentState))
                    }
                    // Any poll that sees the session not LoggedIn counts as the old session having
                    // dropped; this flag is never reset.
                    if (currentState != PpcsSessionState.LoggedIn) {
                        devApDisconnectObserved = true
                    }
                    // Only in DeviceAp mode, after the AP exit and while the session still looks
                    // LoggedIn, does the loop try to drop the idle session itself rather than
                    // wait. Example: the phone leaves the AP and the state is still LoggedIn, so
                    // disconnectConfigSessionIfIdle runs; if it releases the session, reconnect
                    // can start on this same pass.
                    val allowStaleSessionRecovery = connectionMode == WifiConfigConnectionMode.DeviceAp &&
                        devApDepartureObserved &&
                        !devApDisconnectObserved
                    if (allowStaleSessionRecovery) {
                        val sessionReleased = sessionManager.disconnectConfigSessionIfIdle(normalizedDeviceId)
                        devApDisconnectObserved = sessionReleased ||
                            sessionManager.state(normalizedDeviceId).value != PpcsSessionState.LoggedIn
                    }
                    // In Default mode this needs the state to leave LoggedIn on its own, because
                    // the release step above runs only in DeviceAp mode.
                    val canReconnect = devApDepartureObserved && devApDisconnectObserved
                    if (canReconnect) {
                        // The first time reconnect is allowed, any idle session left over is
                        // released once. The loop then waits SETTLE_DELAY_MS before connecting.
                        if (!staleSessionReleased) {
                            sessionManager.disconnectConfigSessionIfIdle(normalizedDeviceId)
                            staleSessionReleased = true
                            delay(WifiReconnectPolicy.SETTLE_DELAY_MS)
                        }
                    } else {
                        // Not ready yet, so the loop polls again after POLL_INTERVAL_MS without
                        // trying to connect.
                        delay(WifiReconnectPolicy.POLL_INTERVAL_MS)
                        continue
                    }
                    when (val result = sessionManager.connect(
                        PpcsSessionConnectRequest(normalizedDeviceId, password, allowWarmSessionReuse = true)
                    )) {
                        is PpcsSessionConnectResult.Success -> {
                            connected = true
                            logger.i(TAG, "wifi.reconnect.complete device=$normalizedDeviceId")
                            return@withTimeout AppResult.Success(Unit)
                        }
                        is PpcsSessionConnectResult.Failure -> {
                            // Offline means the device is not reachable yet, so the loop retries
                            // after RETRY_INTERVAL_MS. Any other failure state ends the wait with
                            // a mapped error.
                            if (result.state != PpcsSessionState.Offline) {
                                logger.w(TAG, "wifi.reconnect.failed device=$normalizedDeviceId state=${result.state}")
                                return@withTimeout AppResult.Error(message = mapConnectFailure(result.state))
                            }
                        }
                    }
                    delay(WifiReconnectPolicy.RETRY_INTERVAL_MS)
                }
                // The loop exits only through return@withTimeout, so this line is never reached;
                // it only gives the lambda a result.
                @Suppress("UNREACHABLE_CODE")
                error("reconnect loop ended")
            }
        } catch (e: TimeoutCancellationException) {
            // The timeout subtype is caught before general cancellation. That order turns the
            // overall time limit into an error result, while outer cancellation is logged and
            // rethrown.
            logger.w(TAG, "wifi.reconnect.timeout device=$normalizedDeviceId timeoutMs=30000")
            AppResult.Error(
                WifiReconnectPolicy.TIMEOUT_ERROR_CODE,
                UiText.Resource(R.string.dev_setting_wifi_timeout)
            )
        } catch (e: CancellationException) {
            logger.i(TAG, "wifi.reconnect.cancelled device=$normalizedDeviceId")
            throw e
        } finally {
            // Runs on success, error, timeout and cancellation alike. The config session is
            // released if idle only when no connect succeeded.
            if (!connected) {
                sessionManager.disconnectConfigSessionIfIdle(normalizedDeviceId)
            }
        }
    }

    // Both password methods delegate to the store, keyed by the SSID string exactly as given.
    override fun getSavedWifiPassword(ssid: String): String? {
        return wifiPasswordStore.getSavedPassword(ssid)
    }

    override fun saveWifiPassword(ssid: String, wifiPassword: String) {
        wifiPasswordStore.savePassword(ssid, wifiPassword)
    }

    // Example: the device list [A -60, A -40, B -70, X isOther] becomes [A -40, B -70] after
    // deduplication and filtering. One placeholder "other" entry with an empty SSID and signal -1
    // is then appended. The result therefore always ends with exactly one such entry, even when
    // the input list is empty.
    private fun mapWifiItems(items: List<PpcsWifiListItemResponse>): List<WifiNetworkItem> {
        val deduplicated = deduplicateWifiItemsByIdentity(items.map { item ->
            WifiNetworkItem(
                ssid = item.ssid,
                signal = item.signal,
                isOther = item.isOther
            )
        })
        return buildList(deduplicated.size + 1) {
            addAll(deduplicated.filterNot { it.isOther })
            add(WifiNetworkItem(ssid = "", signal = -1, isOther = true))
        }
    }

    /**
     * 按 (ssid, isOther) 维度去重。
     */
    private fun deduplicateWifiItemsByIdentity(items: List<WifiNetworkItem>): List<WifiNetworkItem> {
        // Empty input returns early without allocating the map.
        if (items.isEmpty()) return emptyList()
        // A LinkedHashMap keeps each key at the position of its first occurrence, even when a
        // later duplicate replaces its value, so the output order follows the device's first
        // listing.
        val identityMap = LinkedHashMap<Pair<String, Boolean>, WifiNetworkItem>(items.size)
        items.forEach { item ->
            val key = item.ssid to item.isOther
            val existing = identityMap[key]
            identityMap[key] = if (existing == null) {
                item
            } else {
                preferWifiItem(existing = existing, candidate = item)
            }
        }
        return identityMap.values.toList()
    }

    private fun preferWifiItem(
        existing: WifiNetworkItem,
        candidate: WifiNetworkItem
    ): WifiNetworkItem {
        // A candidate replaces the kept item only when both are regular networks and its signal is
        // strictly higher. Ties and "other" entries keep the first item seen.
        return if (!existing.isOther && !candidate.isOther && candidate.signal > existing.signal) {
            candidate
        } else {
            existing
        }
    }

    // A wrapper so the shared default mapping can be passed as a function reference to the lease
    // helpers and used inside the reconnect loop.
    private fun mapConnectFailure(state: PpcsSessionState): UiText {
        return defaultConfigConnectFailureMessage(state)
    }

    // Maps each connection mode to the lanSearch byte that is passed through to the session
    // manager's lease helpers.
    private fun lanSearch(connectionMode: WifiConfigConnectionMode): Byte {
        return when (connectionMode) {
            WifiConfigConnectionMode.Default -> 126
            WifiConfigConnectionMode.DeviceAp -> 63
        }
    }
}
