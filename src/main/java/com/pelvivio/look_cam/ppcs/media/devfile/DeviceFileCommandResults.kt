/*
 * Maps untyped and typed PPCS command results onto DevFileCommandOutcome. Each non-success branch
 * logs a warning naming the label, device id and optional detail. Success runs the caller's
 * onSuccess lambda to build the value, and each failure becomes Failure with the matching reason.
 * Only the typed variant can mark failures for a fresh retry, and it alone handles decode
 * failures, logging the decoder name, raw summary and cause.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult

internal fun <R> PpcsCommandResult.foldDevFileCommandResult(
    logger: Logger,
    tag: String,
    deviceId: String,
    label: String,
    detail: String? = null,
    onSuccess: () -> R,
): DevFileCommandOutcome<R> = when (this) {
    is PpcsCommandResult.Success -> {
        // onSuccess runs only on this branch, so its work is skipped for every failure.
        DevFileCommandOutcome.Success(onSuccess())
    }

    PpcsCommandResult.NotConnected -> {
        logger.w(
            tag,
            "PPCS $label command rejected: not connected device=$deviceId${detail.toLogSuffix()}",
        )
        // Untyped failures always leave shouldRetryFresh false.
        DevFileCommandOutcome.Failure(DevFileCommandFailureReason.NotConnected)
    }

    PpcsCommandResult.Timeout -> {
        logger.w(
            tag,
            "PPCS $label command timeout: device=$deviceId${detail.toLogSuffix()}",
        )
        DevFileCommandOutcome.Failure(DevFileCommandFailureReason.Timeout)
    }
}

internal fun <T, R> PpcsTypedCommandResult<T>.foldDevFileCommandResult(
    logger: Logger,
    tag: String,
    deviceId: String,
    label: String,
    detail: String? = null,
    shouldRetryFreshOnFailure: Boolean = false,
    onSuccess: (PpcsTypedCommandResult.Success<T>) -> R,
): DevFileCommandOutcome<R> = when (this) {
    is PpcsTypedCommandResult.Success -> {
        // The lambda receives the Success itself, so the caller can read its typed fields.
        DevFileCommandOutcome.Success(onSuccess(this))
    }

    PpcsTypedCommandResult.NotConnected -> {
        logger.w(
            tag,
            "PPCS $label command rejected: not connected device=$deviceId${detail.toLogSuffix()}",
        )
        DevFileCommandOutcome.Failure(
            reason = DevFileCommandFailureReason.NotConnected,
            shouldRetryFresh = shouldRetryFreshOnFailure,
        )
    }

    PpcsTypedCommandResult.Timeout -> {
        logger.w(
            tag,
            "PPCS $label command timeout: device=$deviceId${detail.toLogSuffix()}",
        )
        DevFileCommandOutcome.Failure(
            reason = DevFileCommandFailureReason.Timeout,
            shouldRetryFresh = shouldRetryFreshOnFailure,
        )
    }

    is PpcsTypedCommandResult.DecodeFailed -> {
        logger.w(
            tag,
            "PPCS $label decode failed: device=$deviceId${detail.toLogSuffix()} decoder=$commandName raw=$rawSummary",
            cause,
        )
        DevFileCommandOutcome.Failure(
            reason = DevFileCommandFailureReason.DecodeFailed,
            shouldRetryFresh = shouldRetryFreshOnFailure,
        )
    }
}

internal fun PpcsStateResultResponse.isSuccess(
    expectedCode: Int = 0,
): Boolean = preferredCode(Int.MIN_VALUE) == expectedCode

/**
 * A null or blank detail yields an empty string. Otherwise a space is prefixed, so "retry 2"
 * becomes " retry 2" and follows the device id cleanly in log text.
 */
internal fun String?.toLogSuffix(): String =
    this?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
