/*
 * Writes one log line for each stage of a config read or write: start and complete at info level,
 * and failed at warning level. Every line starts with the event name, then op= and device=. All of
 * them except the start lines are assembled by buildConfigLogMessage, which adds an optional
 * detail at the end.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult

/**
 * Built inline, with the same layout buildConfigLogMessage gives when there is no detail.
 */
internal fun Logger.logConfigReadStart(tag: String, operation: String, deviceId: String) {
    i(tag, "config.read.start op=$operation device=$deviceId")
}

internal fun Logger.logConfigReadComplete(
    tag: String,
    operation: String,
    deviceId: String,
    detail: String? = null,
) {
    i(tag, buildConfigLogMessage("config.read.complete", operation, deviceId, detail))
}

internal fun Logger.logConfigReadFailed(
    tag: String,
    operation: String,
    deviceId: String,
    error: AppResult.Error,
) {
    // A missing code or throwable becomes "-", so the key=value pair is never empty, e.g. "code=-
    // cause=IOException message=…".
    val code = error.code ?: "-"
    val cause = error.throwable?.javaClass?.simpleName ?: "-"
    w(
        tag,
        buildConfigLogMessage(
            "config.read.failed",
            operation,
            deviceId,
            "code=$code cause=$cause message=$error",
        ),
    )
}

internal fun Logger.logConfigWriteStart(tag: String, operation: String, deviceId: String) {
    i(tag, "config.write.start op=$operation device=$deviceId")
}

internal fun Logger.logConfigWriteComplete(
    tag: String,
    operation: String,
    deviceId: String,
    detail: String? = null,
) {
    i(tag, buildConfigLogMessage("config.write.complete", operation, deviceId, detail))
}

/**
 * The same as logConfigReadFailed apart from the event name.
 */
internal fun Logger.logConfigWriteFailed(
    tag: String,
    operation: String,
    deviceId: String,
    error: AppResult.Error,
) {
    val code = error.code ?: "-"
    val cause = error.throwable?.javaClass?.simpleName ?: "-"
    w(
        tag,
        buildConfigLogMessage(
            "config.write.failed",
            operation,
            deviceId,
            "code=$code cause=$cause message=$error",
        ),
    )
}

private fun buildConfigLogMessage(
    event: String,
    operation: String,
    deviceId: String,
    detail: String?,
): String =
    buildString {
        append(event)
        append(" op=").append(operation)
        append(" device=").append(deviceId)
        // A null, empty or whitespace-only detail is dropped along with its separating space,
        // giving "config.write.complete op=a device=b".
        if (!detail.isNullOrBlank()) {
            append(' ').append(detail)
        }
    }
