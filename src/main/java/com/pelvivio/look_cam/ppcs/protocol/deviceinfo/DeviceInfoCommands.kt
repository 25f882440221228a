/*
 * Sends device-information and device-setting commands over a PPCS session and returns each reply
 * as a typed result. Each function pairs its request with one of the private spec values at the
 * end of the file, which fix the command name passed as waitForCmd, a timeout in milliseconds and
 * a decoder, and hands both to sendTypedCommand on the session manager. The five "Logged"
 * functions go through sendLoggedDecodedConfigCommand and supply a lambda that calls the matching
 * unlogged function. A second getDevInfo works on PpcsSessionPostLoginContext and passes the
 * spec's three fields one by one to sendDecodedCommand.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.config.sendLoggedDecodedConfigCommand
import com.pelvivio.look_cam.ppcs.protocol.sendDecodedCommand
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultDecoder
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPostLoginContext

/**
 * Fetches device info for virtualDeviceId with GetDevInfoSpec (3000 ms). The timezoneHours default
 * is evaluated on every call, so a change in the local offset is picked up by the next request
 * rather than fixed at load time.
 */
suspend fun PpcsSessionManager.getDevInfo(
    virtualDeviceId: String,
    request: PpcsGetDevInfoRequest = PpcsGetDevInfoRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsGetDevInfoResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetDevInfoSpec,
        timezoneHours = timezoneHours,
    )

/**
 * Variant for a post-login context: it takes no device id, so the target comes from the receiver.
 * It passes waitForCmd, timeoutMs and decoder taken from GetDevInfoSpec, so both getDevInfo paths
 * wait on the same command name with the same timeout and decoder.
 */
suspend fun PpcsSessionPostLoginContext.getDevInfo(
    request: PpcsGetDevInfoRequest = PpcsGetDevInfoRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsGetDevInfoResponse> =
    sendDecodedCommand(
        request = request,
        waitForCmd = GetDevInfoSpec.waitForCmd,
        timeoutMs = GetDevInfoSpec.timeoutMs,
        decoder = GetDevInfoSpec.decoder,
        timezoneHours = timezoneHours,
    )

/**
 * Uses GetDevVideoInfoSpec; it has no Logged counterpart.
 */
suspend fun PpcsSessionManager.getDevVideoInfo(
    virtualDeviceId: String,
    request: PpcsGetDevVideoInfoRequest = PpcsGetDevVideoInfoRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsDevVideoInfoResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetDevVideoInfoSpec,
        timezoneHours = timezoneHours,
    )

/**
 * Uses GetDevStreamSpec; like getDevVideoInfo, it has no Logged counterpart.
 */
suspend fun PpcsSessionManager.getDevStream(
    virtualDeviceId: String,
    request: PpcsGetDevStreamRequest = PpcsGetDevStreamRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsDevStreamResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetDevStreamSpec,
        timezoneHours = timezoneHours,
    )

/**
 * Reads exposure settings; the decoded type is PpcsDevExposureInfoResponse.
 */
suspend fun PpcsSessionManager.getDevExInfo(
    virtualDeviceId: String,
    request: PpcsGetDevExInfoRequest = PpcsGetDevExInfoRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsDevExposureInfoResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetDevExInfoSpec,
        timezoneHours = timezoneHours,
    )

/**
 * Writes exposure settings. The request has no default, so callers must build it, and the reply is
 * only the generic state result from PpcsStateResultDecoder.
 */
suspend fun PpcsSessionManager.setDevExInfo(
    virtualDeviceId: String,
    request: PpcsSetDevExInfoRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetDevExInfoSpec,
        timezoneHours = timezoneHours,
    )

/**
 * Sends the IMEI setter; it shares the longer 3000 ms timeout with GetDevInfo, while the other
 * setters get 2000 ms.
 */
suspend fun PpcsSessionManager.setImei(
    virtualDeviceId: String,
    request: PpcsSetImeiRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetImeiSpec,
        timezoneHours = timezoneHours,
    )

/**
 * Reads the close time with a default empty request and decodes it with PpcsCloseTimeDecoder.
 */
suspend fun PpcsSessionManager.getCloseTime(
    virtualDeviceId: String,
    request: PpcsGetCloseTimeRequest = PpcsGetCloseTimeRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsCloseTimeResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetCloseTimeSpec,
        timezoneHours = timezoneHours,
    )

/**
 * Counterpart of getCloseTime; its reply is decoded as a state result, not as a close-time value.
 */
suspend fun PpcsSessionManager.setCloseTime(
    virtualDeviceId: String,
    request: PpcsSetCloseTimeRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetCloseTimeSpec,
        timezoneHours = timezoneHours,
    )

/**
 * The lambda receives the manager, id and request from sendLoggedDecodedConfigCommand and forwards
 * them to getDevInfo. It does not forward timezoneHours, so the default offset is computed when
 * the lambda runs.
 */
suspend fun PpcsSessionManager.getDevInfoLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsGetDevInfoRequest = PpcsGetDevInfoRequest(),
    requestSummary: String? = null,
): PpcsTypedCommandResult<PpcsGetDevInfoResponse> =
    sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        requestSummary = requestSummary,
        decodedSender = { manager, id, ppcsRequest -> manager.getDevInfo(id, ppcsRequest) },
    )

/**
 * Same wrapping as getDevInfoLogged, with setImei as the sender; request has no default here.
 */
suspend fun PpcsSessionManager.setImeiLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSetImeiRequest,
    requestSummary: String? = null,
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        requestSummary = requestSummary,
        decodedSender = { manager, id, ppcsRequest -> manager.setImei(id, ppcsRequest) },
    )

/**
 * Logged form of getDevExInfo. The setter setDevExInfo has no Logged form.
 */
suspend fun PpcsSessionManager.getDevExInfoLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsGetDevExInfoRequest = PpcsGetDevExInfoRequest(),
    requestSummary: String? = null,
): PpcsTypedCommandResult<PpcsDevExposureInfoResponse> =
    sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        requestSummary = requestSummary,
        decodedSender = { manager, id, ppcsRequest -> manager.getDevExInfo(id, ppcsRequest) },
    )

/**
 * Logged form of getCloseTime; requestSummary defaults to null and goes unchanged to the helper.
 */
suspend fun PpcsSessionManager.getCloseTimeLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsGetCloseTimeRequest = PpcsGetCloseTimeRequest(),
    requestSummary: String? = null,
): PpcsTypedCommandResult<PpcsCloseTimeResponse> =
    sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        requestSummary = requestSummary,
        decodedSender = { manager, id, ppcsRequest -> manager.getCloseTime(id, ppcsRequest) },
    )

/**
 * Logged form of setCloseTime; the result is the state result that setCloseTime returns, passed
 * through as is.
 */
suspend fun PpcsSessionManager.setCloseTimeLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSetCloseTimeRequest,
    requestSummary: String? = null,
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        requestSummary = requestSummary,
        decodedSender = { manager, id, ppcsRequest -> manager.setCloseTime(id, ppcsRequest) },
    )

/**
 * Top-level private vals are set when this file's class is initialised, so each spec is ready
 * before any function here reads it. waitForCmd is the string given to the send helpers as
 * waitForCmd.
 */
private val GetDevInfoSpec: PpcsTypedCommandSpec<PpcsGetDevInfoResponse> =
    PpcsTypedCommandSpec(
        waitForCmd = "GetDevInfo",
        timeoutMs = 3_000L,
        decoder = PpcsGetDevInfoDecoder,
    )

/**
 * Uses 2000 ms, like every spec below except SetImeiSpec.
 */
private val GetDevVideoInfoSpec: PpcsTypedCommandSpec<PpcsDevVideoInfoResponse> =
    PpcsTypedCommandSpec(
        waitForCmd = "GetDevVideoInfo",
        timeoutMs = 2_000L,
        decoder = PpcsGetDevVideoInfoDecoder,
    )

/**
 * Gives getDevStream its command name, 2000 ms timeout and PpcsGetDevStreamDecoder.
 */
private val GetDevStreamSpec: PpcsTypedCommandSpec<PpcsDevStreamResponse> =
    PpcsTypedCommandSpec(
        waitForCmd = "GetDevStream",
        timeoutMs = 2_000L,
        decoder = PpcsGetDevStreamDecoder,
    )

/**
 * Shares its command-name pattern with SetDevExInfoSpec but has its own decoder for exposure data.
 */
private val GetDevExInfoSpec: PpcsTypedCommandSpec<PpcsDevExposureInfoResponse> =
    PpcsTypedCommandSpec(
        waitForCmd = "GetDevExInfo",
        timeoutMs = 2_000L,
        decoder = PpcsGetDevExInfoDecoder,
    )

/**
 * One of three specs (with SetImeiSpec and SetCloseTimeSpec) that decode with
 * PpcsStateResultDecoder.
 */
private val SetDevExInfoSpec: PpcsTypedCommandSpec<PpcsStateResultResponse> =
    PpcsTypedCommandSpec(
        waitForCmd = "SetDevExInfo",
        timeoutMs = 2_000L,
        decoder = PpcsStateResultDecoder,
    )

/**
 * Timeout 3000 ms, the only setter with the longer wait.
 */
private val SetImeiSpec: PpcsTypedCommandSpec<PpcsStateResultResponse> =
    PpcsTypedCommandSpec(
        waitForCmd = "SetImei",
        timeoutMs = 3_000L,
        decoder = PpcsStateResultDecoder,
    )

/**
 * Decodes with PpcsCloseTimeDecoder; the matching setter uses the state-result decoder instead.
 */
private val GetCloseTimeSpec: PpcsTypedCommandSpec<PpcsCloseTimeResponse> =
    PpcsTypedCommandSpec(
        waitForCmd = "GetCloseTime",
        timeoutMs = 2_000L,
        decoder = PpcsCloseTimeDecoder,
    )

/**
 * Last spec; it completes the set used by setCloseTime and setCloseTimeLogged.
 */
private val SetCloseTimeSpec: PpcsTypedCommandSpec<PpcsStateResultResponse> =
    PpcsTypedCommandSpec(
        waitForCmd = "SetCloseTime",
        timeoutMs = 2_000L,
        decoder = PpcsStateResultDecoder,
    )
