package com.pelvivio.look_cam.repository.device

/**
 * loginDevExecuted defaults to openedNewSession, so passing only openedNewSession = true sets
 * both.
 */
data class DeviceStatusCheckResult(
    val snapshot: DeviceStatusSnapshot,
    val source: DeviceStatusCheckSource,
    val openedNewSession: Boolean = false,
    val loginDevExecuted: Boolean = openedNewSession,
)
