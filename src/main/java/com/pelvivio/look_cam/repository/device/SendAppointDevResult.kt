package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.appointDevLogged
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult

/**
 * state appears here only in the log detail, next to the redacted password. Only transport
 * outcomes are checked, not the reply contents.
 */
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
            virtualDeviceId = virtualDeviceId,
            request = request,
            detail = "state=$state pwd=<redacted>",
        )
    ) {
        is PpcsCommandResult.Success -> AppResult.Success(Unit)
        // Transport failures return code 48101, matching self-destruct.
        PpcsCommandResult.NotConnected,
        PpcsCommandResult.Timeout,
        -> AppResult.Error(
            48101,
            UiText.Resource(R.string.global_operation_failed),
        )
    }
