/*
 * Enumerates the four phases of a device row's status: idle, refreshing, preview checking and
 * reconnecting.
 */
package com.pelvivio.look_cam.ui.device

enum class DeviceRowStatusPhase {
    Idle,
    Refreshing,
    PreviewChecking,
    Reconnecting,
}
