/*
 * Runs self-destruct inside withConfigWriteLeaseRetry, giving it the password and
 * selfDestructConnectFailure to turn session states into messages.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsSelfDestructRequest

internal suspend fun PpcsDeviceMaintenanceRepository.selfDestructRetry(
    password: String,
    virtualDeviceId: String,
): AppResult<Unit> {
    // The request is built once, outside the block, so every run of the block sends the same
    // request.
    val request = PpcsSelfDestructRequest(password = password)
    return sessionManager.withConfigWriteLeaseRetry(
        logger = logger,
        tag = "PpcsDeviceMaintenanceRepo",
        operation = "maintenance.selfDestruct",
        deviceId = virtualDeviceId,
        password = password,
        mapConnectFailure = { state -> selfDestructConnectFailure(state) },
    ) {
        // Each run of the block performs a single attempt and returns its AppResult.
        selfDestructResult(
            virtualDeviceId = virtualDeviceId,
            request = request,
        )
    }
}
