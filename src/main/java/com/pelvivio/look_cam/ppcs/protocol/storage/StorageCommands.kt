/*
 * Sends storage-card commands to a device through a PpcsSessionManager, as suspend extension
 * functions that each pick one fixed spec (command name, a Long value and a response decoder) and
 * hand it to sendTypedCommand with the device id, request and timezone offset. The plain wrappers
 * talk to sendTypedCommand directly. The three Logged variants go through
 * sendLoggedDecodedConfigCommand instead, which calls back into the matching plain wrapper through
 * an executor lambda. Nothing is shared between calls except the immutable specs declared below.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.config.sendLoggedDecodedConfigCommand
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultDecoder
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

/**
 * Each spec ties a command name to the decoder that shapes its reply, so the result type of each
 * wrapper follows from the decoder chosen here. The Long varies per command: 3000 for the
 * parameter reads, the parameter write and the download, 5000 for the video list, 20000 for delete
 * and 30000 for format.
 */
private val GetDevTfParamSpec = PpcsTypedCommandSpec("GetDevTfParam", 3000L, PpcsDevTfParamDecoder)
/**
 * SetDevTfParam and DeleteTfFile share PpcsStateResultDecoder, so both wrappers return
 * PpcsTypedCommandResult<PpcsStateResultResponse>.
 */
private val SetDevTfParamSpec = PpcsTypedCommandSpec("SetDevTfParam", 3000L, PpcsStateResultDecoder)
private val GetTfVideoListSpec = PpcsTypedCommandSpec("GetTfVideoList", 5000L, PpcsTfVideoListDecoder)
private val DeleteTfFileSpec = PpcsTypedCommandSpec("DeleteTfFile", 20000L, PpcsStateResultDecoder)
private val DownloadFileSpec = PpcsTypedCommandSpec("DownloadFile", 3000L, PpcsDownloadFileDecoder)
private val FormatCardSpec = PpcsTypedCommandSpec("FormatCard", 30000L, PpcsFormatCardDecoder)

/**
 * 最小 GetDevTfParam 封装。
 */
suspend fun PpcsSessionManager.getDevTfParam(
    virtualDeviceId: String,
    request: PpcsGetDevTfParamRequest = PpcsGetDevTfParamRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsDevTfParamResponse> {
    // The timezoneHours default is evaluated on each call, not once, so every send carries the
    // offset current at that moment. The request also has a no-argument default, so a bare device
    // id is enough here.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetDevTfParamSpec,
        timezoneHours = timezoneHours
    )
}

/** 最小 SetDevTfParam 封装。 */
suspend fun PpcsSessionManager.setDevTfParam(
    virtualDeviceId: String,
    request: PpcsSetDevTfParamRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsStateResultResponse> {
    // Unlike the getter, the request has no default, so callers must build the parameters to
    // write.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = SetDevTfParamSpec,
        timezoneHours = timezoneHours
    )
}

/** 最小 GetTfVideoList 封装。 */
suspend fun PpcsSessionManager.getTfVideoList(
    virtualDeviceId: String,
    request: PpcsGetTfVideoListRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsTfVideoListResponse> {
    // Returns whatever PpcsTfVideoListDecoder produces; this file defines no logged variant for
    // it.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = GetTfVideoListSpec,
        timezoneHours = timezoneHours
    )
}

/** 最小 DeleteTfFile 封装。 */
suspend fun PpcsSessionManager.deleteTfFile(
    virtualDeviceId: String,
    request: PpcsDeleteTfFileRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsStateResultResponse> {
    // Only the spec differs from the other wrappers. The result is a state response, not a
    // file-specific type.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = DeleteTfFileSpec,
        timezoneHours = timezoneHours
    )
}

/** 最小 DownloadFile 封装。 */
suspend fun PpcsSessionManager.downloadFile(
    virtualDeviceId: String,
    request: PpcsDownloadFileRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsDownloadFileResponse> {
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = DownloadFileSpec,
        timezoneHours = timezoneHours
    )
}

/** 最小 FormatCard 封装。 */
suspend fun PpcsSessionManager.formatCard(
    virtualDeviceId: String,
    request: PpcsFormatCardRequest = PpcsFormatCardRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours()
): PpcsTypedCommandResult<PpcsFormatCardResponse> {
    // The request defaults to an empty PpcsFormatCardRequest, so formatCard(id) alone issues the
    // command.
    return sendTypedCommand(
        virtualDeviceId = virtualDeviceId,
        request = request,
        spec = FormatCardSpec,
        timezoneHours = timezoneHours
    )
}

/**
 * 高层日志包装：GetDevTfParam。
 *
 * 只负责命令调用与结果映射，不承担页面状态文案。
 */
suspend fun PpcsSessionManager.getDevTfParamLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsGetDevTfParamRequest = PpcsGetDevTfParamRequest()
): PpcsTypedCommandResult<PpcsDevTfParamResponse> {
    // sendLoggedDecodedConfigCommand supplies manager, id and req to the executor. The lambda
    // forwards them to getDevTfParam without a timezone, so the default current offset always
    // applies to logged calls.
    return sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        executor = { manager, id, req ->
            manager.getDevTfParam(virtualDeviceId = id, request = req)
        }
    )
}

/**
 * 高层日志包装：SetDevTfParam。
 *
 * 只负责命令调用、日志记录和结果映射，不承担页面状态文案。
 */
suspend fun PpcsSessionManager.setDevTfParamLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSetDevTfParamRequest,
    requestSummary: String? = null
): PpcsTypedCommandResult<PpcsStateResultResponse> {
    // requestSummary is forwarded only by this wrapper among the Logged variants. It stays null
    // unless the caller gives one.
    return sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        executor = { manager, id, req ->
            manager.setDevTfParam(virtualDeviceId = id, request = req)
        },
        requestSummary = requestSummary
    )
}

/**
 * 高层日志包装：FormatCard。
 *
 * 只负责命令调用与结果映射，不承担页面状态文案。
 */
suspend fun PpcsSessionManager.formatCardLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsFormatCardRequest = PpcsFormatCardRequest()
): PpcsTypedCommandResult<PpcsFormatCardResponse> {
    // Same pattern as getDevTfParamLogged: deviceId travels through the helper and arrives as
    // virtualDeviceId in formatCard.
    return sendLoggedDecodedConfigCommand(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        request = request,
        executor = { manager, id, req ->
            manager.formatCard(virtualDeviceId = id, request = req)
        }
    )
}
