/*
 * Typed wrappers over PpcsSessionManager for camera configuration commands. Each public function
 * pairs its request with a fixed file-private spec and forwards to sendTypedCommand or
 * sendOneWayTypedCommand. Typed specs carry a waitForCmd name, a millisecond timeout and a
 * decoder, and their functions return a PpcsTypedCommandResult of the decoded type. One-way specs
 * carry none of these, and their functions return a plain PpcsCommandResult. The *Logged functions
 * sit on top, handing sendLoggedDecodedConfigCommand a lambda that calls the matching plain
 * function, along with this manager, the logger and the caller's labels. No state is held beyond
 * the immutable specs, so calls need no particular order.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsOneWayCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.sendOneWayTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsLedInfoDecoder
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsLedInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultDecoder
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

/**
 * The Get specs here allow 3_000L ms, which is 3 seconds, while the Set specs allow 2_000L ms;
 * GetPtzLightSpec is the one Get spec at 2 seconds.
 */
private val GetAlarmInfoSpec = PpcsTypedCommandSpec<PpcsAlarmInfoResponse>(
    waitForCmd = "GetAlarmInfo",
    timeoutMs = 3_000L,
    decoder = PpcsAlarmInfoDecoder
)

/**
 * SetAlarmInfo replies use their own decoder, while SetLedInfo and updateLockPassword both use
 * PpcsStateResultDecoder.
 */
private val SetAlarmInfoSpec = PpcsTypedCommandSpec<PpcsSetAlarmInfoResponse>(
    waitForCmd = "SetAlarmInfo",
    timeoutMs = 2_000L,
    decoder = PpcsSetAlarmInfoDecoder
)

/**
 * The LED response type and decoder come from the deviceinfo package rather than this config
 * package, so a change to them there also changes what getLedInfo returns.
 */
private val GetLedInfoSpec = PpcsTypedCommandSpec<PpcsLedInfoResponse>(
    waitForCmd = "GetLedInfo",
    timeoutMs = 3_000L,
    decoder = PpcsLedInfoDecoder
)

/**
 * Shared with UpdateLockPasswordSpec: both decode into PpcsStateResultResponse, so a change to
 * that decoder affects both commands.
 */
private val SetLedInfoSpec = PpcsTypedCommandSpec<PpcsStateResultResponse>(
    waitForCmd = "SetLedInfo",
    timeoutMs = 2_000L,
    decoder = PpcsStateResultDecoder
)

/**
 * Decodes into its own PpcsModifyPwdResponse type rather than the shared state result that
 * updateLockPassword uses.
 */
private val ModifyPwdSpec = PpcsTypedCommandSpec<PpcsModifyPwdResponse>(
    waitForCmd = "ModifyPwd",
    timeoutMs = 2_000L,
    decoder = PpcsModifyPwdDecoder
)

/**
 * Each one-way command gets its own spec instance built with no arguments, so none of them names a
 * reply command, timeout or decoder.
 */
private val SetAudioAlarmSpec = PpcsOneWayCommandSpec()
private val SetAudioSizeSpec = PpcsOneWayCommandSpec()
private val SetNightSpec = PpcsOneWayCommandSpec()
private val SetPtzSpec = PpcsOneWayCommandSpec()
private val PtzControlSpec = PpcsOneWayCommandSpec()
private val RandControlSpec = PpcsOneWayCommandSpec()

/**
 * Unlike the other Get specs this one has 2_000L ms, and its waitForCmd writes PTZ in capitals
 * while the function is named getPtzLight.
 */
private val GetPtzLightSpec = PpcsTypedCommandSpec<PpcsPtzLightResponse>(
    waitForCmd = "GetPTZLight",
    timeoutMs = 2_000L,
    decoder = PpcsPtzLightDecoder
)

/**
 * One-way like the group above, though declared apart from it; setDevCsFun therefore returns only
 * a PpcsCommandResult.
 */
private val SetDevCsFunSpec = PpcsOneWayCommandSpec()

/**
 * The waitForCmd literal is used exactly as written and does not follow the function name
 * updateLockPassword; the decoder is shared with SetLedInfoSpec.
 */
private val UpdateLockPasswordSpec = PpcsTypedCommandSpec<PpcsStateResultResponse>(
    waitForCmd = "updaetLockPwd",
    timeoutMs = 2_000L,
    decoder = PpcsStateResultDecoder
)

/**
 * 获取告警信息命令。
 * timezoneHours 默认取本机当前时区偏移，也可由调用方显式传入。
 */
suspend fun PpcsSessionManager.getAlarmInfo(
    virtualDeviceId: String,
    request: PpcsGetAlarmInfoRequest = PpcsGetAlarmInfoRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsAlarmInfoResponse> {
    // timezoneHours is forwarded unchanged. Kotlin evaluates a default argument at each call, so
    // leaving it out picks up whatever offset TimeUtil reports at that moment, not a value fixed
    // at startup.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetAlarmInfoSpec,
        timezoneHours = timezoneHours
    )
}

/**
 * 设置告警信息命令。
 */
suspend fun PpcsSessionManager.setAlarmInfo(
    virtualDeviceId: String,
    request: PpcsSetAlarmInfoRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsSetAlarmInfoResponse> {
    // Unlike getAlarmInfo, the request has no default, so callers must build the full
    // PpcsSetAlarmInfoRequest themselves.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetAlarmInfoSpec,
        timezoneHours = timezoneHours
    )
}

/**
 * 获取补光灯信息命令。
 */
suspend fun PpcsSessionManager.getLedInfo(
    virtualDeviceId: String,
    request: PpcsGetLedInfoRequest = PpcsGetLedInfoRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsLedInfoResponse> {
    // An empty PpcsGetLedInfoRequest() is the default, so getLedInfo(id) on its own is a complete
    // call.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetLedInfoSpec,
        timezoneHours = timezoneHours
    )
}

/**
 * 设置补光灯信息命令。
 */
suspend fun PpcsSessionManager.setLedInfo(
    virtualDeviceId: String,
    request: PpcsSetLedInfoRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsStateResultResponse> {
    // On success this yields a PpcsStateResultResponse, the same type updateLockPassword returns,
    // so callers can share result handling.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetLedInfoSpec,
        timezoneHours = timezoneHours
    )
}

/**
 * 修改摄像机密码命令。
 */
suspend fun PpcsSessionManager.modifyPassword(
    virtualDeviceId: String,
    request: PpcsModifyPasswordRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsModifyPwdResponse> {
    // Same path as the other typed setters; only the spec differs, here ModifyPwdSpec with its
    // 2_000L timeout.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = ModifyPwdSpec,
        timezoneHours = timezoneHours
    )
}

/**
 * Audio alarm, audio size, night, PTZ and similar commands are sent one-way,
 * without waiting for a decoded response.
 */
suspend fun PpcsSessionManager.setAudioAlarm(
    virtualDeviceId: String,
    request: PpcsSetAudioAlarmRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    // Here and in the one-way functions below, the result is the untyped PpcsCommandResult, since
    // a one-way spec has no decoder to build a typed response from.
    return sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetAudioAlarmSpec,
        timezoneHours = timezoneHours
    )
}

suspend fun PpcsSessionManager.setAudioSize(
    virtualDeviceId: String,
    request: PpcsSetAudioSizeRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    // Same shape as setAudioAlarm; only the request type and the spec instance differ.
    return sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetAudioSizeSpec,
        timezoneHours = timezoneHours
    )
}

suspend fun PpcsSessionManager.setNight(
    virtualDeviceId: String,
    request: PpcsSetNightRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    return sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetNightSpec,
        timezoneHours = timezoneHours
    )
}

suspend fun PpcsSessionManager.setPtz(
    virtualDeviceId: String,
    request: PpcsSetPtzRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    // setPtz and ptzControl take separate request types and separate specs, although both are sent
    // one-way.
    return sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetPtzSpec,
        timezoneHours = timezoneHours
    )
}

suspend fun PpcsSessionManager.ptzControl(
    virtualDeviceId: String,
    request: PpcsPtzControlRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    return sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = PtzControlSpec,
        timezoneHours = timezoneHours
    )
}

suspend fun PpcsSessionManager.randControl(
    virtualDeviceId: String,
    request: PpcsRandControlRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    return sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = RandControlSpec,
        timezoneHours = timezoneHours
    )
}

suspend fun PpcsSessionManager.getPtzLight(
    virtualDeviceId: String,
    request: PpcsGetPtzLightRequest = PpcsGetPtzLightRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsPtzLightResponse> {
    // The only Get command in this file that uses a 2-second spec; its request defaults to an
    // empty PpcsGetPtzLightRequest().
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetPtzLightSpec,
        timezoneHours = timezoneHours
    )
}

suspend fun PpcsSessionManager.setDevCsFun(
    virtualDeviceId: String,
    request: PpcsSetDevCsFunRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    return sendOneWayTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetDevCsFunSpec,
        timezoneHours = timezoneHours
    )
}

suspend fun PpcsSessionManager.updateLockPassword(
    virtualDeviceId: String,
    request: PpcsUpdateLockPasswordRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsStateResultResponse> {
    // Resolves through UpdateLockPasswordSpec, so the reply name it waits on is the literal
    // defined there, not the function's name.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = UpdateLockPasswordSpec,
        timezoneHours = timezoneHours
    )
}

/**
 * The Logged wrappers fix timezoneHours. The lambda calls the plain function without it, so every
 * call uses the current default offset, and this level offers no override.
 */
suspend fun PpcsSessionManager.getAlarmInfoLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsGetAlarmInfoRequest = PpcsGetAlarmInfoRequest()
): PpcsTypedCommandResult<PpcsAlarmInfoResponse> {
    // deviceId goes to the helper, and the helper supplies both lambda arguments, virtualDeviceId
    // and sentRequest; the lambda only routes them into getAlarmInfo.
    return sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        sessionManager = this,
        typedCommand = { virtualDeviceId, sentRequest ->
            getAlarmInfo(virtualDeviceId = virtualDeviceId, request = sentRequest)
        }
    )
}

/**
 * Set-style Logged wrappers also take requestSummary, which is null by default, and pass it
 * through; the get-style ones leave it out of the helper call entirely.
 */
suspend fun PpcsSessionManager.setAlarmInfoLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSetAlarmInfoRequest,
    requestSummary: String? = null
): PpcsTypedCommandResult<PpcsSetAlarmInfoResponse> {
    // this is passed explicitly as sessionManager, while the lambda body calls setAlarmInfo on the
    // same receiver.
    return sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        sessionManager = this,
        typedCommand = { virtualDeviceId, sentRequest ->
            setAlarmInfo(virtualDeviceId = virtualDeviceId, request = sentRequest)
        },
        requestSummary = requestSummary
    )
}

suspend fun PpcsSessionManager.getLedInfoLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsGetLedInfoRequest = PpcsGetLedInfoRequest()
): PpcsTypedCommandResult<PpcsLedInfoResponse> {
    // Mirrors getAlarmInfoLogged, with the LED request default and getLedInfo inside the lambda.
    return sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        sessionManager = this,
        typedCommand = { virtualDeviceId, sentRequest ->
            getLedInfo(virtualDeviceId = virtualDeviceId, request = sentRequest)
        }
    )
}

suspend fun PpcsSessionManager.setLedInfoLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSetLedInfoRequest,
    requestSummary: String? = null
): PpcsTypedCommandResult<PpcsStateResultResponse> {
    // The helper's result is returned as is, typed by the lambda's
    // PpcsTypedCommandResult<PpcsStateResultResponse>.
    return sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        sessionManager = this,
        typedCommand = { virtualDeviceId, sentRequest ->
            setLedInfo(virtualDeviceId = virtualDeviceId, request = sentRequest)
        },
        requestSummary = requestSummary
    )
}

suspend fun PpcsSessionManager.modifyPasswordLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsModifyPasswordRequest,
    requestSummary: String? = null
): PpcsTypedCommandResult<PpcsModifyPwdResponse> {
    // The password request is passed to the helper along with an optional requestSummary, and the
    // helper decides what to do with each.
    return sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        sessionManager = this,
        typedCommand = { virtualDeviceId, sentRequest ->
            modifyPassword(virtualDeviceId = virtualDeviceId, request = sentRequest)
        },
        requestSummary = requestSummary
    )
}
