/*
 * Maps PPCS command and config-session outcomes onto AppResult values for config reads and writes.
 * The fold helpers hand a success to the caller's lambda and turn each failure into an Error with
 * the given message. The write variants also tag NotConnected and Timeout with the transport code.
 * A failed reconnect is tagged with the exit-home code, which
 * shouldExitToDeviceHomeAfterConfigWriteFailure reads back.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsConfigSessionConnectPhase
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsConfigSessionResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

// Error code for a config write that failed because the session was not connected or timed out.
const val CONFIG_WRITE_TRANSPORT_FAILURE_CODE = 48101

// Error code telling the caller to leave for the device home after reconnecting failed.
const val CONFIG_WRITE_RECONNECT_FAILED_EXIT_HOME_CODE = 48102

/**
 * Success means preferredCode, given Int.MIN_VALUE, equals expectedCode; with the default of 0,
 * only a code of exactly 0 passes.
 */
internal fun PpcsStateResultResponse.isSuccess(expectedCode: Int = 0): Boolean =
    preferredCode(Int.MIN_VALUE) == expectedCode

internal fun <R> PpcsCommandResult.foldConfigResult(
    errorMessage: UiText,
    onSuccess: (PpcsCommandResponse) -> AppResult<R>,
): AppResult<R> =
    when (this) {
        is PpcsCommandResult.Success -> onSuccess(response)
        // The Error here has no code, so isConfigWriteTransportFailure is false for read failures.
        PpcsCommandResult.NotConnected,
        PpcsCommandResult.Timeout,
        -> AppResult.Error(message = errorMessage)
    }

internal fun <T, R> PpcsTypedCommandResult<T>.foldConfigResult(
    errorMessage: UiText,
    onSuccess: (PpcsTypedCommandResult.Success<T>) -> AppResult<R>,
): AppResult<R> =
    when (this) {
        is PpcsTypedCommandResult.Success -> onSuccess(this)
        // For reads, DecodeFailed is handled like a transport failure, and all three give the same
        // untagged Error.
        PpcsTypedCommandResult.NotConnected,
        PpcsTypedCommandResult.Timeout,
        is PpcsTypedCommandResult.DecodeFailed,
        -> AppResult.Error(message = errorMessage)
    }

internal fun <R> PpcsCommandResult.foldConfigWriteResult(
    errorMessage: UiText,
    onSuccess: (PpcsCommandResponse) -> AppResult<R>,
): AppResult<R> =
    when (this) {
        is PpcsCommandResult.Success -> onSuccess(response)
        PpcsCommandResult.NotConnected,
        PpcsCommandResult.Timeout,
        -> AppResult.Error(
            code = CONFIG_WRITE_TRANSPORT_FAILURE_CODE,
            message = errorMessage,
        )
    }

internal fun <T, R> PpcsTypedCommandResult<T>.foldConfigWriteResult(
    errorMessage: UiText,
    onSuccess: (PpcsTypedCommandResult.Success<T>) -> AppResult<R>,
): AppResult<R> =
    when (this) {
        is PpcsTypedCommandResult.Success -> onSuccess(this)
        // Only NotConnected and Timeout get the transport code. DecodeFailed falls to the untagged
        // Error below, so isConfigWriteTransportFailure returns false for it.
        PpcsTypedCommandResult.NotConnected,
        PpcsTypedCommandResult.Timeout,
        -> AppResult.Error(
            code = CONFIG_WRITE_TRANSPORT_FAILURE_CODE,
            message = errorMessage,
        )
        is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = errorMessage)
    }

internal fun AppResult<*>.isConfigWriteTransportFailure(): Boolean =
    this is AppResult.Error && code == CONFIG_WRITE_TRANSPORT_FAILURE_CODE

internal fun AppResult<*>.shouldExitToDeviceHomeAfterConfigWriteFailure(): Boolean =
    this is AppResult.Error && code == CONFIG_WRITE_RECONNECT_FAILED_EXIT_HOME_CODE

/**
 * Replaces only the code of an Error and keeps its message; a Success passes through unchanged, so
 * any result may be passed in.
 */
internal fun <T> AppResult<T>.markConfigWriteReconnectFailed(): AppResult<T> =
    when (this) {
        is AppResult.Error -> copy(code = CONFIG_WRITE_RECONNECT_FAILED_EXIT_HOME_CODE)
        is AppResult.Success -> this
    }

internal fun <T> PpcsConfigSessionResult<AppResult<T>>.toAppResult(
    mapConnectFailure: (PpcsSessionState) -> UiText,
): AppResult<T> =
    when (this) {
        is PpcsConfigSessionResult.Success -> value
        is PpcsConfigSessionResult.ConnectFailed ->
            AppResult.Error(
                code = if (phase == PpcsConfigSessionConnectPhase.FreshRetryAcquire) {
                    // Only a failure during the fresh-retry acquire phase counts as a failed
                    // reconnect that sends the caller home.
                    CONFIG_WRITE_RECONNECT_FAILED_EXIT_HOME_CODE
                } else {
                    // Connect failures in other phases carry no code, so neither code check
                    // matches them.
                    null
                },
                message = mapConnectFailure(state),
            )
    }

/**
 * Any other session state falls back to the generic operation-failed text.
 */
internal fun defaultConfigConnectFailureMessage(state: PpcsSessionState): UiText =
    when (state) {
        PpcsSessionState.PasswordError -> UiText.Resource(R.string.live_view_error_password)
        PpcsSessionState.InvalidId -> UiText.Resource(R.string.live_view_error_invalid_device)
        PpcsSessionState.Offline -> UiText.Resource(R.string.device_status_offline)
        else -> UiText.Resource(R.string.global_operation_failed)
    }
