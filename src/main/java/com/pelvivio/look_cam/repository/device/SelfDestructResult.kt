/*
 * Performs one self-destruct command through the session manager's logged helper and turns its
 * typed result into an AppResult. A decoded reply still has to pass isSuccess before Unit is
 * returned. Transport failures and decode failures become the generic message, with or without a
 * code.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsSelfDestructRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.selfDestructLogged

/**
 * The summary string given for logging shows the password only as redacted.
 */
internal suspend fun PpcsDeviceMaintenanceRepository.selfDestructResult(
    virtualDeviceId: String,
    request: PpcsSelfDestructRequest,
): AppResult<Unit> =
    when (
        val result = sessionManager.selfDestructLogged(
            logger = logger,
            tag = "PpcsDeviceMaintenanceRepo",
            operation = "maintenance.selfDestruct.command",
            deviceId = virtualDeviceId,
            request = request,
            requestSummary = "pwd=<redacted>",
        )
    ) {
        is PpcsTypedCommandResult.Success -> {
            // The result of preferredCode is used only in the warning below, where it describes
            // why the device rejected the command.
            val preferredCode = result.value.preferredCode(Int.MIN_VALUE)
            // Even when the reply decodes, the device may report a failure. A decoded reply alone
            // does not count as success.
            if (result.value.isSuccess()) {
                AppResult.Success(Unit)
            } else {
                logger.w("PpcsDeviceMaintenanceRepo", "selfDestruct failed: device=$virtualDeviceId state=$preferredCode")
                AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
            }
        }
        // NotConnected and Timeout carry the code 48101 alongside the message. DecodeFailed below
        // gets the message alone.
        PpcsTypedCommandResult.NotConnected,
        PpcsTypedCommandResult.Timeout,
        -> AppResult.Error(
            48101,
            UiText.Resource(R.string.global_operation_failed),
        )
        is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(
            message = UiText.Resource(R.string.global_operation_failed),
        )
    }
