/*
 * Wraps Wi-Fi and 4G device commands as suspend extensions on PpcsSessionManager, each passing the
 * virtual device id, the request, a spec and a timezone offset to the shared typed senders.
 * searchWifiList waits for a decoded reply, while openWifi, fourGWifi and open4G go through the
 * one-way sender. The Logged variants hand the plain command to the config logging helpers as a
 * function reference, together with this session manager, so logging wraps the same send path.
 */
package com.pelvivio.look_cam.ppcs.protocol.wifi

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsOneWayCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.config.sendLoggedConfigCommand
import com.pelvivio.look_cam.ppcs.protocol.config.sendLoggedDecodedConfigCommand
import com.pelvivio.look_cam.ppcs.protocol.sendOneWayTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

/**
 * The reply is matched by the "searchWiFiList" command name and decoded by
 * PpcsSearchWifiListDecoder, and the call gives up after 5 000 ms.
 */
private val SearchWifiListSpec =
    PpcsTypedCommandSpec(
        waitForCmd = "searchWiFiList",
        timeoutMs = 5_000L,
        decoder = PpcsSearchWifiListDecoder,
    )

/**
 * The three one-way specs all use the default PpcsOneWayCommandSpec settings and differ only in
 * which request type is sent with them.
 */
private val OpenWifiSpec = PpcsOneWayCommandSpec()

private val FourGWifiSpec = PpcsOneWayCommandSpec()

private val Open4GSpec = PpcsOneWayCommandSpec()

/**
 * Default arguments are evaluated on each call, so the offset reflects the local timezone at send
 * time, and an omitted request becomes a fresh default PpcsSearchWifiListRequest.
 */
suspend fun PpcsSessionManager.searchWifiList(
    virtualDeviceId: String,
    request: PpcsSearchWifiListRequest = PpcsSearchWifiListRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsSearchWifiListResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SearchWifiListSpec,
        timezoneHours = timezoneHours,
    )

suspend fun PpcsSessionManager.openWifi(
    virtualDeviceId: String,
    request: PpcsOpenWifiRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult =
    sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = OpenWifiSpec,
        timezoneHours = timezoneHours,
    )

suspend fun PpcsSessionManager.fourGWifi(
    virtualDeviceId: String,
    request: PpcsFourGWifiRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult =
    sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = FourGWifiSpec,
        timezoneHours = timezoneHours,
    )

suspend fun PpcsSessionManager.open4G(
    virtualDeviceId: String,
    request: PpcsOpen4GRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult =
    sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = Open4GSpec,
        timezoneHours = timezoneHours,
    )

/**
 * The session manager is passed both as receiver and as sessionManager because the helper invokes
 * the function reference on that instance.
 */
internal suspend fun PpcsSessionManager.searchWifiListLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSearchWifiListRequest = PpcsSearchWifiListRequest(),
): PpcsTypedCommandResult<PpcsSearchWifiListResponse> =
    sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        sessionManager = this,
        typedCommand = PpcsSessionManager::searchWifiList,
    )

/**
 * requestSummary defaults to null and is only forwarded to the logging helper, so the request
 * itself is unaffected.
 */
internal suspend fun PpcsSessionManager.openWifiLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsOpenWifiRequest,
    requestSummary: String? = null,
): PpcsCommandResult =
    sendLoggedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        sessionManager = this,
        oneWayCommand = PpcsSessionManager::openWifi,
        requestSummary = requestSummary,
    )
