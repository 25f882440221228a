/*
 * Enumerates the reasons a live-preview session open can report as failed.
 */
package com.pelvivio.look_cam.ppcs.media.live

enum class LivePreviewSessionOpenFailureReason {
    PasswordError,
    InvalidId,
    Offline,
    ConnectOver,
    Denied,
    Unknown,
}
