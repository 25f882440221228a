/*
 * Lists the ways live preview can fail: two cases carry an integer code, one wraps a session-open
 * failure, and the rest are singletons.
 */
package com.pelvivio.look_cam.ppcs.media.live

sealed interface LivePreviewFailureReason {
    data object InvalidDeviceId : LivePreviewFailureReason

    data object PpcsUnavailable : LivePreviewFailureReason

    /**
     * Keeps the code reported with the rejection.
     */
    data class DeviceRejected(
        val code: Int,
    ) : LivePreviewFailureReason

    data class ConnectionLost(
        val code: Int,
    ) : LivePreviewFailureReason

    /**
     * Nests the opener's own failure reason so that session-open errors stay distinguishable.
     */
    data class SessionOpenFailed(
        val reason: LivePreviewSessionOpenFailureReason,
    ) : LivePreviewFailureReason

    /**
     * Start-up and playback timeouts are separate cases.
     */
    data object StartupTimeout : LivePreviewFailureReason

    data object PlaybackTimeout : LivePreviewFailureReason

    data object DecoderUnavailable : LivePreviewFailureReason

    data object InvalidPlaybackSource : LivePreviewFailureReason

    data object NotConnected : LivePreviewFailureReason

    data object CommandFailed : LivePreviewFailureReason

    data object InvalidResponse : LivePreviewFailureReason
}
