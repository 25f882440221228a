/*
 * Sends an appoint-device command that carries a time sync and turns its outcome into an
 * AppResult. Any Success reply counts as done, and its payload is never inspected.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.appointDevLogged
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult

internal suspend fun PpcsDeviceMaintenanceRepository.syncTimeCommandResult(
    virtualDeviceId: String,
    request: PpcsAppointDevRequest,
    timezoneHours: Int,
    timezoneSecond: Int,
    epochSeconds: Long,
): AppResult<Unit> {
    val commandResult = sessionManager.appointDevLogged(
        logger = logger,
        tag = "PpcsDeviceMaintenanceRepo",
        operation = "maintenance.syncTime.appointDev",
        deviceId = virtualDeviceId,
        request = request,
        requestSummary = "state=3 zone=$timezoneHours zoneSeconds=$timezoneSecond epochSeconds=$epochSeconds",
    )
    // This when is an expression with no else branch, so it must cover every PpcsCommandResult
    // case, and a new case would stop this from compiling.
    return when (commandResult) {
        is PpcsCommandResult.Success -> AppResult.Success(Unit)
        // Not-connected and timeout share code 48101 and the generic operation-failed text.
        PpcsCommandResult.NotConnected,
        PpcsCommandResult.Timeout,
        -> AppResult.Error(
            code = 48101,
            message = UiText.Resource(R.string.global_operation_failed),
        )
    }
}
