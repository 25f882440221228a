/*
 * Describes why a capture or recording operation failed, and each reason records the operation it
 * belongs to.
 */
package com.pelvivio.look_cam.ppcs.media

sealed interface MediaAssetFailureReason {
    val operation: MediaAssetOperation

    /**
     * Can only arise when stopping, so its operation is fixed.
     */
    data object RecordingNotStarted : MediaAssetFailureReason {
        override val operation = MediaAssetOperation.StopRecording
    }

    data class NoFrame(
        override val operation: MediaAssetOperation,
    ) : MediaAssetFailureReason

    data class ProcessingFailed(
        override val operation: MediaAssetOperation,
    ) : MediaAssetFailureReason
}
