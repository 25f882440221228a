/*
 * Lists the connection states that a live preview can report.
 */
package com.pelvivio.look_cam.ppcs.media.live

enum class LivePreviewObservedStatus {
    Online,
    Offline,
    PasswordError,
    InvalidId,
    ConnectOver,
    Denied
}
