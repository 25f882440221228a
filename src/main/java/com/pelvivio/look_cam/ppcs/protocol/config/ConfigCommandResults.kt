/*
 * Sends config commands through a PpcsSessionManager and returns each outcome as a
 * PpcsTypedCommandResult, logging it with tag, operation, device and command name. There are two
 * paths. On the first, a JSON request goes through sendLoggedConfigCommand, and the untyped
 * response is decoded here with a PpcsCommandDecoder. On the second, a typed request goes to a
 * caller-supplied suspend function that already returns a typed result, which is only logged and
 * passed back. The remaining overloads and extensions only reshape their arguments before joining
 * one of these two paths, and no state is kept between calls.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.toCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.toSafeLogSummary
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import org.json.JSONObject

/**
 * The decoder runs only on a Success response. A decoder that throws becomes DecodeFailed, which
 * carries a safe summary of the raw response and the error, so the exception does not reach the
 * caller. timezoneHours defaults to the offset read at the moment of the call.
 */
suspend fun <T> sendLoggedDecodedConfigCommand(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    commandName: String,
    request: JSONObject,
    waitForCmd: String?,
    timeoutMs: Long,
    decoder: PpcsCommandDecoder<T>,
    requestSummary: String? = null,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<T> {
    // The untyped session result is matched here, and only its Success case carries a response to
    // decode.
    return when (
        val result = sendLoggedConfigCommand(
            sessionManager = sessionManager,
            logger = logger,
            tag = tag,
            operation = operation,
            deviceId = deviceId,
            commandName = commandName,
            request = request,
            waitForCmd = waitForCmd,
            timeoutMs = timeoutMs,
            requestSummary = requestSummary,
            timezoneHours = timezoneHours,
        )
    ) {
        is PpcsCommandResult.Success -> try {
            PpcsTypedCommandResult.Success(decoder.decode(result.response))
        } catch (error: Throwable) {
            // The failure is logged as well as returned, so the warning is written even if the
            // caller ignores DecodeFailed. decoder.commandName is logged next to cmd, so a decoder
            // paired with the wrong command is visible in the log.
            logger.w(
                tag,
                "config.command.decodeFailed op=$operation device=$deviceId cmd=$commandName decoder=${decoder.commandName} raw=${result.response.toSafeLogSummary()}",
                error,
            )
            PpcsTypedCommandResult.DecodeFailed(
                commandName = decoder.commandName,
                rawSummary = result.response.toSafeLogSummary(),
                cause = error,
            )
        }

        // NotConnected and Timeout carry no response, so they map to their typed counterparts
        // without decoding.
        PpcsCommandResult.NotConnected -> PpcsTypedCommandResult.NotConnected
        PpcsCommandResult.Timeout -> PpcsTypedCommandResult.Timeout
    }
}

/**
 * This is the core of the typed path. It logs the request, awaits typedCommand, writes one log
 * line for the outcome and returns that same result object unchanged. Success is logged at debug
 * level, and the other three cases as warnings.
 */
suspend fun <Req : PpcsJsonCommandRequest, T : Any> sendLoggedDecodedConfigCommand(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: Req,
    typedCommand: suspend (String, Req) -> PpcsTypedCommandResult<T>,
    requestSummary: String? = null,
): PpcsTypedCommandResult<T> {
    // The command name for every log line is read from the request, not passed in separately.
    val commandName = request.commandName
    // A null or blank summary adds nothing to the log line. Otherwise it gets a leading space, so
    // a summary of "ch=1" makes the line end with "cmd=<name> ch=1".
    val summary = requestSummary?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
    logger.d(tag, "config.command.request op=$operation device=$deviceId cmd=$commandName$summary")
    return when (val result = typedCommand(deviceId, request)) {
        is PpcsTypedCommandResult.Success -> {
            logger.d(tag, "config.command.response op=$operation device=$deviceId cmd=$commandName status=decoded")
            result
        }

        PpcsTypedCommandResult.NotConnected -> {
            logger.w(tag, "config.command.notConnected op=$operation device=$deviceId cmd=$commandName")
            result
        }

        PpcsTypedCommandResult.Timeout -> {
            logger.w(tag, "config.command.timeout op=$operation device=$deviceId cmd=$commandName")
            result
        }

        is PpcsTypedCommandResult.DecodeFailed -> {
            // The cause is handed to the logger so the decode error's stack trace is kept. This
            // branch logs failures reported by typedCommand, whatever code did the decoding.
            logger.w(
                tag,
                "config.command.decodeFailed op=$operation device=$deviceId cmd=$commandName decoder=${result.commandName} raw=${result.rawSummary}",
                result.cause,
            )
            result
        }
    }
}

/**
 * typedCommand is invoked as an extension on sessionManager, so a member or extension function of
 * PpcsSessionManager can be passed by reference.
 */
suspend fun <Req : PpcsJsonCommandRequest, T : Any> sendLoggedDecodedConfigCommand(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: Req,
    typedCommand: suspend PpcsSessionManager.(String, Req) -> PpcsTypedCommandResult<T>,
    requestSummary: String? = null,
): PpcsTypedCommandResult<T> {
    // Binds the session manager so the session-less overload can do the logging.
    return sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        typedCommand = { targetDeviceId, typedRequest -> sessionManager.typedCommand(targetDeviceId, typedRequest) },
        requestSummary = requestSummary,
    )
}

/**
 * The typed request is converted to its JSON form with toCommandRequest, using deviceId as the
 * virtual device id, and then takes the JSON-and-decoder path. waitForCmd, timeoutMs and
 * timezoneHours go both into that conversion and onward, so the built request and the send use the
 * same values. commandName is passed on as given rather than read from request.
 */
suspend fun <T : Any> sendLoggedDecodedConfigCommand(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    commandName: String,
    request: PpcsJsonCommandRequest,
    waitForCmd: String?,
    timeoutMs: Long,
    decoder: PpcsCommandDecoder<T>,
    requestSummary: String? = null,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<T> {
    return sendLoggedDecodedConfigCommand(
        sessionManager = sessionManager,
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        commandName = commandName,
        request = request.toCommandRequest(
            virtualDeviceId = deviceId,
            waitForCmd = waitForCmd,
            timeoutMs = timeoutMs,
            timezoneHours = timezoneHours,
        ).request,
        waitForCmd = waitForCmd,
        timeoutMs = timeoutMs,
        decoder = decoder,
        requestSummary = requestSummary,
        timezoneHours = timezoneHours,
    )
}

/** The storage wrappers' form: the executor gets this manager, the device id and the request. */
@JvmName("sendLoggedDecodedConfigCommandViaExecutor")
suspend fun <Req : PpcsJsonCommandRequest, T : Any> PpcsSessionManager.sendLoggedDecodedConfigCommand(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: Req,
    executor: suspend (PpcsSessionManager, String, Req) -> PpcsTypedCommandResult<T>,
    requestSummary: String? = null,
): PpcsTypedCommandResult<T> = sendLoggedDecodedConfigCommand(
    logger, tag, operation, deviceId, request, { id: String, req: Req -> executor(this, id, req) }, requestSummary,
)

/** The device-info wrappers' form of the executor overload. */
suspend fun <Req : PpcsJsonCommandRequest, T : Any> PpcsSessionManager.sendLoggedDecodedConfigCommand(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: Req,
    requestSummary: String? = null,
    decodedSender: suspend (PpcsSessionManager, String, Req) -> PpcsTypedCommandResult<T>,
): PpcsTypedCommandResult<T> = sendLoggedDecodedConfigCommand(logger, tag, operation, deviceId, request, decodedSender, requestSummary)

/** The maintenance wrappers' form: the command is a PpcsSessionManager extension, context the summary. */
suspend fun <Req : PpcsJsonCommandRequest, T : Any> PpcsSessionManager.sendLoggedDecodedConfigCommand(
    virtualDeviceId: String, // first, so this form's signature differs from the executor form's
    logger: Logger,
    tag: String,
    operation: String,
    request: Req,
    sendCommand: suspend PpcsSessionManager.(String, Req) -> PpcsTypedCommandResult<T>,
    context: String? = null,
): PpcsTypedCommandResult<T> = sendLoggedDecodedConfigCommand(
    logger, tag, operation, virtualDeviceId, request, { id: String, req: Req -> sendCommand(id, req) }, context,
)
