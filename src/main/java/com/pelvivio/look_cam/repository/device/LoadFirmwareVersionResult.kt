/*
 * Reads the firmware version by sending a get-device-info request through the session manager's
 * logged helper. On Success it returns the decoded firmwareVersion string. Every other outcome
 * becomes the same generic operation-failed message.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfoLogged

internal suspend fun PpcsDeviceMaintenanceRepository.loadFirmwareVersionResult(
    virtualDeviceId: String,
    request: PpcsGetDevInfoRequest,
): AppResult<String> =
    when (val result = sessionManager.getDevInfoLogged(
        logger = logger,
        tag = "PpcsDeviceMaintenanceRepo",
        operation = "maintenance.loadFirmwareVersion.getDevInfo",
        deviceId = virtualDeviceId,
        request = request,
    )) {
        is PpcsTypedCommandResult.Success -> AppResult.Success(result.value.firmwareVersion)
        // NotConnected, Timeout and DecodeFailed are treated alike here. Unlike the self-destruct
        // and appointDev paths, they carry no numeric code, only the message.
        PpcsTypedCommandResult.NotConnected,
        PpcsTypedCommandResult.Timeout,
        is PpcsTypedCommandResult.DecodeFailed,
        -> AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
    }
