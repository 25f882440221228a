/*
 * Derives one access status from a snapshot: the access check decides first, the online probe
 * counts only when that check is Unknown or Skipped, and the stored status is the last fallback.
 */
package com.pelvivio.look_cam.repository.device

fun DeviceStatusSnapshot.toAccessValidationStatus(): DeviceStatus {
    return when (accessCheckStatus) {
        DeviceAccessCheckStatus.Ready -> DeviceStatus.Online
        DeviceAccessCheckStatus.PasswordError -> DeviceStatus.PasswordError
        DeviceAccessCheckStatus.ConnectOver -> DeviceStatus.ConnectOver
        DeviceAccessCheckStatus.InvalidId -> DeviceStatus.InvalidId
        DeviceAccessCheckStatus.Denied -> DeviceStatus.Denied
        DeviceAccessCheckStatus.Offline,
        DeviceAccessCheckStatus.NotInitialized,
        DeviceAccessCheckStatus.Error -> DeviceStatus.Offline
        // Example: access Skipped with probe Online yields Online even when status was Offline.
        DeviceAccessCheckStatus.Unknown,
        DeviceAccessCheckStatus.Skipped -> when (onlineProbeStatus) {
            DeviceOnlineProbeStatus.Online -> DeviceStatus.Online
            DeviceOnlineProbeStatus.InvalidId -> DeviceStatus.InvalidId
            DeviceOnlineProbeStatus.Offline,
            DeviceOnlineProbeStatus.NotInitialized,
            DeviceOnlineProbeStatus.Error -> DeviceStatus.Offline
            // Neither check produced a result, so the recorded status stands.
            DeviceOnlineProbeStatus.Unknown,
            DeviceOnlineProbeStatus.Skipped -> status
        }
    }
}

/**
 * Only an Online result allows preview, so PasswordError or Denied block it.
 */
fun DeviceStatusSnapshot.isPreviewAccessible(): Boolean =
    toAccessValidationStatus() == DeviceStatus.Online
