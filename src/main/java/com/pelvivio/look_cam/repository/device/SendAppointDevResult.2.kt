package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest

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
    // Built once outside the retry block, so every retry attempt sends the same request.
    val request = PpcsAppointDevRequest(state, password)
    return sessionManager.withConfigWriteLeaseRetry(
        logger = logger,
        tag = "PpcsDeviceMaintenanceRepo",
        operation = operation,
        virtualDeviceId = virtualDeviceId,
        password = password,
        mapConnectFailure = ::mapConnectFailure,
    ) {
        // The state is passed next to the request so that each attempt has it as its own argument.
        sendAppointDevAttempt(
            operation = operation,
            virtualDeviceId = virtualDeviceId,
            request = request,
            state = state,
        )
    }
}
