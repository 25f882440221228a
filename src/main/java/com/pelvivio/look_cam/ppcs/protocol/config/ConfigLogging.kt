/*
 * Sends configuration commands to a device and writes a debug line before each send and a debug or
 * warning line after it, using the keys config.command.request, response, notConnected and
 * timeout. The first overload builds a PpcsCommandRequest and sends it through the session
 * manager. The generic overload takes a caller-supplied one-way command instead. The
 * session-manager-bound overload and the extension form only wrap their command in a lambda and
 * forward to the generic overload. Every overload returns the result unchanged, but on Success it
 * may first suspend for a settle pause, so the caller's next command starts only after that pause.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.fireAndForgetSettleMs
import com.pelvivio.look_cam.ppcs.protocol.toSafeLogSummary
import com.pelvivio.look_cam.ppcs.session.PpcsCommandRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The request summary is appended only when it is non-blank. The timezoneHours default is
 * evaluated again at each call, so each request carries the offset current at send time.
 */
internal suspend fun sendLoggedConfigCommand(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    commandName: String,
    request: JSONObject,
    waitForCmd: String?,
    timeoutMs: Long,
    requestSummary: String? = null,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult {
    // A null wait target is logged as "-" in the request line and in both failure lines.
    val waitForLog = waitForCmd ?: "-"
    logger.d(
        tag,
        buildString {
            append("config.command.request op=")
            append(operation)
            append(" device=")
            append(deviceId)
            append(" cmd=")
            append(commandName)
            append(" waitFor=")
            append(waitForLog)
            append(" timeoutMs=")
            append(timeoutMs)
            // A null or blank summary adds nothing, not even the separating space.
            if (!requestSummary.isNullOrBlank()) {
                append(' ')
                append(requestSummary)
            }
        },
    )
    val result = sessionManager.sendCommand(
        PpcsCommandRequest(
            virtualDeviceId = deviceId,
            request = request,
            waitForCmd = waitForCmd,
            timeoutMs = timeoutMs,
            timezoneHours = timezoneHours,
        ),
    )
    // NotConnected and Timeout only log a warning and do no retry, so deciding what to do next is
    // left to the caller through the returned result.
    when (result) {
        is PpcsCommandResult.Success -> {
            // The settle pause is computed from waitForCmd even when a reply was awaited. It is
            // then delayed on whenever it is above zero, but it is only written to the log in the
            // no-reply branch.
            val settleMs = fireAndForgetSettleMs(waitForCmd)
            // With a non-blank wait target, the reply body is logged through toSafeLogSummary.
            // Otherwise the line says "no-body" and adds settleMs only when it is positive.
            val suffix = if (!waitForCmd.isNullOrBlank()) {
                "response=${result.response.toSafeLogSummary()}"
            } else {
                buildString {
                    append("response=no-body")
                    if (settleMs > 0L) {
                        append(" settleMs=")
                        append(settleMs)
                    }
                }
            }
            logger.d(
                tag,
                "config.command.response op=$operation device=$deviceId cmd=$commandName $suffix",
            )
            // Give the device time to apply a command that sends no reply.
            if (settleMs > 0L) {
                delay(settleMs)
            }
        }
        PpcsCommandResult.NotConnected -> {
            logger.w(
                tag,
                "config.command.notConnected op=$operation device=$deviceId cmd=$commandName waitFor=$waitForLog",
            )
        }
        PpcsCommandResult.Timeout -> {
            logger.w(
                tag,
                "config.command.timeout op=$operation device=$deviceId cmd=$commandName waitFor=$waitForLog timeoutMs=$timeoutMs",
            )
        }
    }
    return result
}

/**
 * This one-way variant awaits no reply, so its log lines hard-code waitFor=- and timeoutMs=0. The
 * command lambda receives the device id and the request exactly as passed in.
 */
internal suspend fun <Req : PpcsJsonCommandRequest> sendLoggedConfigCommand(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: Req,
    oneWayCommand: suspend (String, Req) -> PpcsCommandResult,
    requestSummary: String? = null,
    settleMs: Long? = null,
): PpcsCommandResult {
    // The command name is read from the typed request, so callers cannot log a name that differs
    // from what is sent.
    val commandName = request.commandName
    logger.d(
        tag,
        buildString {
            append("config.command.request op=")
            append(operation)
            append(" device=")
            append(deviceId)
            append(" cmd=")
            append(commandName)
            append(" waitFor=-")
            append(" timeoutMs=0")
            if (!requestSummary.isNullOrBlank()) {
                append(' ')
                append(requestSummary)
            }
        },
    )
    val result = oneWayCommand(deviceId, request)
    when (result) {
        is PpcsCommandResult.Success -> {
            // An explicit settleMs always wins, zero included. For example, settleMs=0L logs
            // "settleMs=0" and skips the delay, while null falls back to
            // fireAndForgetSettleMs(null).
            val pause = settleMs ?: fireAndForgetSettleMs(null)
            logger.d(
                tag,
                "config.command.response op=$operation device=$deviceId cmd=$commandName response=no-body settleMs=$pause",
            )
            // Give the device time to apply a command that sends no reply.
            if (pause > 0L) {
                delay(pause)
            }
        }
        PpcsCommandResult.NotConnected -> {
            logger.w(
                tag,
                "config.command.notConnected op=$operation device=$deviceId cmd=$commandName waitFor=-",
            )
        }
        // No timeout is passed on this path, so the warning reports timeoutMs=0.
        PpcsCommandResult.Timeout -> {
            logger.w(
                tag,
                "config.command.timeout op=$operation device=$deviceId cmd=$commandName waitFor=- timeoutMs=0",
            )
        }
    }
    return result
}

/**
 * It binds sessionManager into a two-argument lambda and delegates to the generic overload with
 * the same defaults.
 */
internal suspend fun <Req : PpcsJsonCommandRequest> sendLoggedConfigCommand(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: Req,
    oneWayCommand: suspend (PpcsSessionManager, String, Req) -> PpcsCommandResult,
    requestSummary: String? = null,
    settleMs: Long? = null,
): PpcsCommandResult = sendLoggedConfigCommand(
    logger = logger,
    tag = tag,
    operation = operation,
    deviceId = deviceId,
    request = request,
    oneWayCommand = { did, req -> oneWayCommand(sessionManager, did, req) },
    requestSummary = requestSummary,
    settleMs = settleMs,
)

/** The maintenance wrappers' form: the command is a PpcsSessionManager extension, context the summary. */
internal suspend fun <Req : PpcsJsonCommandRequest> PpcsSessionManager.sendLoggedConfigCommand(
    logger: Logger,
    tag: String,
    operation: String,
    virtualDeviceId: String,
    request: Req,
    sendCommand: suspend PpcsSessionManager.(String, Req) -> PpcsCommandResult,
    context: String? = null,
): PpcsCommandResult = com.pelvivio.look_cam.ppcs.protocol.config.sendLoggedConfigCommand(
    logger, tag, operation, virtualDeviceId, request, { id: String, req: Req -> sendCommand(id, req) }, context,
)
