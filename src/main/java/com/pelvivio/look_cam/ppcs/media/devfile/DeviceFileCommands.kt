/*
 * Runs the TF video list, TF file delete and file download commands through the session manager
 * and turns each typed result into a DevFileCommandOutcome. Every non-success result is logged as
 * a warning before it is mapped to a failure reason of the same name. Success is passed through
 * without logging. Each function issues its command once and does not retry. Only the list
 * function lets the caller choose the shouldRetryFresh flag on failures; delete and download
 * always set it to false.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDeleteTfFileRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDownloadFileRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDownloadFileResponse
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsGetTfVideoListRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsTfVideoListResponse
import com.pelvivio.look_cam.ppcs.protocol.storage.deleteTfFile
import com.pelvivio.look_cam.ppcs.protocol.storage.downloadFile
import com.pelvivio.look_cam.ppcs.protocol.storage.getTfVideoList
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

/**
 * The optional detail is added to every warning through toLogSuffix. shouldRetryFreshOnFailure is
 * copied unchanged into all three failure outcomes, so passing true marks not-connected, timeout
 * and decode failures alike for a fresh retry.
 */
suspend fun PpcsSessionManager.getTfVideoListLogged(
    logger: Logger,
    tag: String,
    deviceId: String,
    request: PpcsGetTfVideoListRequest,
    detail: String? = null,
    shouldRetryFreshOnFailure: Boolean = false
): DevFileCommandOutcome<PpcsTfVideoListResponse> {
    // The when is the return expression, so every result case must map to an outcome. Adding a
    // result case would need a new branch here and in the two functions below.
    return when (val result = getTfVideoList(deviceId, request)) {
        is PpcsTypedCommandResult.Success -> DevFileCommandOutcome.Success(result.value)
        PpcsTypedCommandResult.NotConnected -> {
            logger.w(tag, "PPCS TF list command rejected: not connected device=$deviceId${detail.toLogSuffix()}")
            DevFileCommandOutcome.Failure(
                DevFileCommandFailureReason.NotConnected,
                shouldRetryFresh = shouldRetryFreshOnFailure
            )
        }

        PpcsTypedCommandResult.Timeout -> {
            logger.w(tag, "PPCS TF list command timeout: device=$deviceId${detail.toLogSuffix()}")
            DevFileCommandOutcome.Failure(
                DevFileCommandFailureReason.Timeout,
                shouldRetryFresh = shouldRetryFreshOnFailure
            )
        }

        is PpcsTypedCommandResult.DecodeFailed -> {
            // The cause is passed as the logger's third argument. The decoder name and raw summary
            // are included so a decode failure can be traced to the bytes that were received.
            logger.w(
                tag,
                "PPCS TF list decode failed: device=$deviceId${detail.toLogSuffix()} decoder=${result.commandName} raw=${result.rawSummary}",
                result.cause
            )
            DevFileCommandOutcome.Failure(
                DevFileCommandFailureReason.DecodeFailed,
                shouldRetryFresh = shouldRetryFreshOnFailure
            )
        }
    }
}

/**
 * There are no detail or retry parameters here. Every failure passes false positionally as the
 * retry-fresh flag.
 */
suspend fun PpcsSessionManager.deleteTfFileLogged(
    logger: Logger,
    tag: String,
    deviceId: String,
    request: PpcsDeleteTfFileRequest
): DevFileCommandOutcome<PpcsStateResultResponse> {
    return when (val result = deleteTfFile(deviceId, request)) {
        is PpcsTypedCommandResult.Success -> DevFileCommandOutcome.Success(result.value)
        PpcsTypedCommandResult.NotConnected -> {
            // Calling toLogSuffix on null keeps the message in the same shape as the list variant,
            // which passes its detail value.
            logger.w(tag, "PPCS TF delete command rejected: not connected device=$deviceId${null.toLogSuffix()}")
            DevFileCommandOutcome.Failure(DevFileCommandFailureReason.NotConnected, false)
        }

        PpcsTypedCommandResult.Timeout -> {
            logger.w(tag, "PPCS TF delete command timeout: device=$deviceId${null.toLogSuffix()}")
            DevFileCommandOutcome.Failure(DevFileCommandFailureReason.Timeout, false)
        }

        is PpcsTypedCommandResult.DecodeFailed -> {
            logger.w(
                tag,
                "PPCS TF delete decode failed: device=$deviceId${null.toLogSuffix()} decoder=${result.commandName} raw=${result.rawSummary}",
                result.cause
            )
            DevFileCommandOutcome.Failure(DevFileCommandFailureReason.DecodeFailed, false)
        }
    }
}

/**
 * commandLabel is inserted into every warning, so different download requests can be told apart in
 * the logs. Failures are never marked for a fresh retry.
 */
suspend fun PpcsSessionManager.downloadFileLogged(
    logger: Logger,
    tag: String,
    deviceId: String,
    request: PpcsDownloadFileRequest,
    commandLabel: String
): DevFileCommandOutcome<PpcsDownloadFileResponse> {
    // This uses the same mapping as the list and delete functions: success is unwrapped, and
    // not-connected, timeout and decode failure become failure reasons of the same name.
    return when (val result = downloadFile(deviceId, request)) {
        is PpcsTypedCommandResult.Success -> DevFileCommandOutcome.Success(result.value)
        PpcsTypedCommandResult.NotConnected -> {
            logger.w(tag, "PPCS $commandLabel command rejected: not connected device=$deviceId${null.toLogSuffix()}")
            DevFileCommandOutcome.Failure(DevFileCommandFailureReason.NotConnected, false)
        }

        PpcsTypedCommandResult.Timeout -> {
            logger.w(tag, "PPCS $commandLabel command timeout: device=$deviceId${null.toLogSuffix()}")
            DevFileCommandOutcome.Failure(DevFileCommandFailureReason.Timeout, false)
        }

        is PpcsTypedCommandResult.DecodeFailed -> {
            logger.w(
                tag,
                "PPCS $commandLabel decode failed: device=$deviceId${null.toLogSuffix()} decoder=${result.commandName} raw=${result.rawSummary}",
                result.cause
            )
            DevFileCommandOutcome.Failure(DevFileCommandFailureReason.DecodeFailed, false)
        }
    }
}
