/*
 * Adds session commands to the session manager. Each wrapper pairs its request with a fixed
 * command spec and forwards it with a timezone offset. LoginDev, its health-check variant and
 * TimeFlag go through sendTypedCommand and return a result decoded by the spec's decoder.
 * AppointDev is sent one way and returns a plain command result. Default arguments are evaluated
 * on each call, so the current offset is read every time.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsOneWayCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest
import com.pelvivio.look_cam.ppcs.protocol.sendOneWayTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPostLoginContext

/**
 * Both LoginDev specs use the same command name and decoder, and differ only in the timeout: 3_000
 * here against 2_000 for the health check.
 */
private val LoginDevSpec = PpcsTypedCommandSpec("LoginDev", 3_000L, PpcsLoginDevDecoder)
private val LoginDevHealthCheckSpec = PpcsTypedCommandSpec("LoginDev", 2_000L, PpcsLoginDevDecoder)
/**
 * TimeFlag replies are decoded as a state/result response rather than a login response.
 */
private val TimeFlagSpec = PpcsTypedCommandSpec<PpcsStateResultResponse>("TimeFlag", 2_000L, PpcsStateResultDecoder)
private val AppointDevSpec = PpcsOneWayCommandSpec()

suspend fun PpcsSessionManager.loginDev(
    virtualDeviceId: String,
    request: PpcsLoginDevRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsLoginDevResponse> {
    return sendTypedCommand(virtualDeviceId, request, LoginDevSpec, timezoneHours)
}

suspend fun PpcsSessionManager.healthCheckLoginDev(
    virtualDeviceId: String,
    request: PpcsLoginDevRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsLoginDevResponse> {
    return sendTypedCommand(virtualDeviceId, request, LoginDevHealthCheckSpec, timezoneHours)
}

suspend fun PpcsSessionManager.timeFlag(
    virtualDeviceId: String,
    request: PpcsTimeFlagRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsStateResultResponse> {
    return sendTypedCommand(virtualDeviceId, request, TimeFlagSpec, timezoneHours)
}

/**
 * An offset set on the request takes precedence: timezoneHours = 8 sends 8, while null falls back
 * to the current offset.
 */
suspend fun PpcsSessionManager.appointDev(
    virtualDeviceId: String,
    request: PpcsAppointDevRequest,
    timezoneHours: Int = request.timezoneHours ?: TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    return sendOneWayTypedCommand(virtualDeviceId, request, AppointDevSpec, timezoneHours)
}

/**
 * Uses the same timezone defaulting as above, but sends through the post-login context, which
 * takes no virtual device id or spec.
 */
suspend fun PpcsSessionPostLoginContext.appointDev(
    request: PpcsAppointDevRequest,
    timezoneHours: Int = request.timezoneHours ?: TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    return sendOneWayCommand(request, timezoneHours)
}
