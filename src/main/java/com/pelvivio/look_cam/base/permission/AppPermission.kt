/*
 * Permissions the app can request, mapped to library permissions elsewhere.
 */
package com.pelvivio.look_cam.base.permission

/**
 * Supported permission identifiers.
 */
enum class AppPermission {
    Camera,
    RecordAudio,
    ReadExternalStorage,
    WriteExternalStorage,
    PostNotifications,
    AccessFineLocation,
    AccessCoarseLocation,
}
