/*
 * Wraps two maintenance commands as extension functions on PpcsSessionManager. selfDestruct sends
 * its request through sendTypedCommand with one fixed spec. The Logged variants pass a logger,
 * tag, operation and optional summary to the shared config helpers. They hand over appointDev or
 * selfDestruct as a function reference, which the helper uses to do the actual send.
 */
package com.pelvivio.look_cam.ppcs.protocol.maintenance

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.config.sendLoggedConfigCommand
import com.pelvivio.look_cam.ppcs.protocol.config.sendLoggedDecodedConfigCommand
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultDecoder
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.session.appointDev
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

/**
 * Built once and shared by every selfDestruct call. It names the command "selfDestruct" and pairs
 * it with PpcsStateResultDecoder, which matches the PpcsStateResultResponse result type.
 */
private val SelfDestructSpec = PpcsTypedCommandSpec(
    "selfDestruct",
    5000L,
    PpcsStateResultDecoder,
)

/**
 * The timezone default is evaluated on each call, so leaving it out uses TimeUtil's current offset
 * in whole hours.
 */
suspend fun PpcsSessionManager.selfDestruct(
    virtualDeviceId: String,
    request: PpcsSelfDestructRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SelfDestructSpec,
        timezoneHours = timezoneHours,
    )

/**
 * Maps deviceId to virtualDeviceId and requestSummary to context for the helper; a null summary
 * stays null.
 */
suspend fun PpcsSessionManager.appointDevLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsAppointDevRequest,
    requestSummary: String? = null,
): PpcsCommandResult =
    sendLoggedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        virtualDeviceId = deviceId,
        request = request,
        sendCommand = PpcsSessionManager::appointDev,
        context = requestSummary,
    )

/**
 * Uses the decoded helper rather than sendLoggedConfigCommand, so callers get the typed
 * PpcsStateResultResponse result instead of a plain PpcsCommandResult.
 */
suspend fun PpcsSessionManager.selfDestructLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSelfDestructRequest,
    requestSummary: String? = null,
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        virtualDeviceId = deviceId,
        request = request,
        sendCommand = PpcsSessionManager::selfDestruct,
        context = requestSummary,
    )
