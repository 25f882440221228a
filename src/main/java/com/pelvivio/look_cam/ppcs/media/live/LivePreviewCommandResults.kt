/*
 * Turns a typed device-command result into a live preview result. Success goes to the caller's
 * onSuccess. NotConnected becomes a NotConnected failure unless the caller supplies another
 * result. Timeout and decode failures both yield the caller's errorResult. The second overload
 * behaves the same way, but it first logs a warning for decode failures. Both functions are
 * inline, so the lambdas run in the caller's scope and may return from or suspend in it.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

@OptIn(ExperimentalContracts::class)
internal inline fun <T, R> PpcsTypedCommandResult<T>.foldLivePreviewCommandResult(
    errorResult: () -> LivePreviewResult<R>,
    notConnectedResult: () -> LivePreviewResult<R> = { LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected) },
    onSuccess: (PpcsTypedCommandResult.Success<T>) -> LivePreviewResult<R>,
): LivePreviewResult<R> {
    // The contract tells the compiler onSuccess runs at most once, so callers may initialise vals
    // or keep smart casts inside it.
    contract {
        callsInPlace(onSuccess, InvocationKind.AT_MOST_ONCE)
    }
    // This is an exhaustive when with no else branch, so any new result case must be mapped here
    // before the code compiles.
    return when (this) {
        is PpcsTypedCommandResult.Success -> onSuccess(this)
        PpcsTypedCommandResult.NotConnected -> notConnectedResult()
        PpcsTypedCommandResult.Timeout,
        is PpcsTypedCommandResult.DecodeFailed,
        -> errorResult()
    }
}

/**
 * This is the logging variant: tag, deviceId and label only feed the warning written for decode
 * failures.
 */
@OptIn(ExperimentalContracts::class)
internal inline fun <T, R> PpcsTypedCommandResult<T>.foldLivePreviewCommandResult(
    logger: Logger,
    tag: String,
    deviceId: String,
    label: String,
    errorResult: () -> LivePreviewResult<R>,
    notConnectedResult: () -> LivePreviewResult<R> = { LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected) },
    onSuccess: (PpcsTypedCommandResult.Success<T>) -> LivePreviewResult<R>,
): LivePreviewResult<R> {
    contract {
        callsInPlace(onSuccess, InvocationKind.AT_MOST_ONCE)
    }
    return when (this) {
        is PpcsTypedCommandResult.Success -> onSuccess(this)
        PpcsTypedCommandResult.NotConnected -> notConnectedResult()
        PpcsTypedCommandResult.Timeout -> errorResult()
        is PpcsTypedCommandResult.DecodeFailed -> {
            // Only decode failures are logged, with the decoder name, the raw summary and the
            // throwable cause attached. Timeouts and NotConnected pass through without a log
            // entry.
            logger.w(
                tag,
                "$label decode failed: device=$deviceId decoder=$commandName raw=${this.rawSummary}",
                cause,
            )
            errorResult()
        }
    }
}
