/*
 * Adds extension functions on PpcsSessionManager that unpack a command spec into the session's
 * send calls. sendTypedCommand forwards the spec's wait-for command, timeout and decoder to
 * sendDecodedCommand. sendOneWayTypedCommand sends without decoding a reply.
 */
@file:JvmName("PpcsTypedCommandKt")

package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

internal suspend fun <T> PpcsSessionManager.sendTypedCommand(
    virtualDeviceId: String,
    request: PpcsJsonCommandRequest,
    spec: PpcsTypedCommandSpec<T>,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<T> {
    return sendDecodedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        waitForCmd = spec.waitForCmd,
        timeoutMs = spec.timeoutMs,
        decoder = spec.decoder,
        timezoneHours = timezoneHours
    )
}

internal suspend fun PpcsSessionManager.sendOneWayTypedCommand(
    virtualDeviceId: String,
    request: PpcsJsonCommandRequest,
    spec: PpcsOneWayCommandSpec = PpcsOneWayCommandSpec(),
    timezoneHours: Int = spec.timezoneHours ?: TimeUtil.currentTimezoneOffsetHours()
): PpcsCommandResult {
    return sendOneWayCommand(virtualDeviceId, request, timezoneHours)
}
