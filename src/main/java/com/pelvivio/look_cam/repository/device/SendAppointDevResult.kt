/*
 * Sends a maintenance appointDev command in two layers. The second overload builds a request from
 * state and password and runs the send inside withConfigWriteLeaseRetry. Its block calls the first
 * overload, which sends the request via appointDevLogged and maps the result.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.appointDevLogged
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult

internal suspend fun PpcsDeviceMaintenanceRepository.sendAppointDevResult(
    operation: String,
    virtualDeviceId: String,
    request: PpcsAppointDevRequest,
    state: Int,
): AppResult<Unit> =
    when (
        sessionManager.appointDevLogged(
            logger = logger,
            tag = "PpcsDeviceMaintenanceRepo",
            operation = "$operation.appointDev",
            deviceId = virtualDeviceId,
            request = request,
            requestSummary = "state=$state pwd=<redacted>",
        )
    ) {
        is PpcsCommandResult.Success -> AppResult.Success(Unit)
        // PpcsCommandResult has no decode case here, so any reply counts as success. NotConnected
        // and Timeout both yield code 48101 with the generic message.
        PpcsCommandResult.NotConnected,
        PpcsCommandResult.Timeout,
        -> AppResult.Error(
            48101,
            UiText.Resource(R.string.global_operation_failed),
        )
    }

/**
 * 维护类 appointDev 命令：仅带 state + password 构造请求，
 * 在配置写租约（带重试）内发送。
 */
internal suspend fun PpcsDeviceMaintenanceRepository.sendAppointDevResult(
    state: Int,
    password: String,
    operation: String,
    virtualDeviceId: String,
): AppResult<Unit> {
    // The request is built once and reused by every run of the block.
    val request = PpcsAppointDevRequest(state, password)
    // mapConnectFailure is passed directly, so no appointDev-specific wrapper is involved on this
    // path.
    return sessionManager.withConfigWriteLeaseRetry(
        logger = logger,
        tag = "PpcsDeviceMaintenanceRepo",
        operation = operation,
        deviceId = virtualDeviceId,
        password = password,
        mapConnectFailure = ::mapConnectFailure,
    ) {
        // The named request and state arguments select the first overload. With operation "x" and
        // state 3, it logs operation "x.appointDev" and summary "state=3 pwd=<redacted>".
        sendAppointDevResult(
            operation = operation,
            virtualDeviceId = virtualDeviceId,
            request = request,
            state = state,
        )
    }
}
