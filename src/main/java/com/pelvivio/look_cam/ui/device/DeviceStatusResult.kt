/*
 * Pairs a device status snapshot with the source of the check, and records whether a new session
 * was opened.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.DeviceStatusCheckSource
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot

/**
 * If loginDevExecuted is not passed, it takes the value of openedNewSession.
 */
internal data class DeviceStatusResult(
    val snapshot: DeviceStatusSnapshot,
    val source: DeviceStatusCheckSource,
    val openedNewSession: Boolean = false,
    val loginDevExecuted: Boolean = openedNewSession
)
