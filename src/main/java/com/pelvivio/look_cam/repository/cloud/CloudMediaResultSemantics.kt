/*
 * Maps a cloud media failure reason to a user-facing string resource. Cancellation and preemption
 * each get a fixed message, while invalid-input and processing failures choose their message by
 * the operation that failed.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.cloud.CloudMediaFailureReason
import com.pelvivio.look_cam.ppcs.media.cloud.CloudMediaOperation

/**
 * Download error code that marks a preempted download.
 */
internal const val CLOUD_DOWNLOAD_ERROR_PREEMPTED = -32001

/**
 * Preempted reuses the generic download-failed text, so the user sees no separate preemption
 * message.
 */
internal fun CloudMediaFailureReason.toUiMessage(): UiText = when (this) {
    is CloudMediaFailureReason.Canceled -> UiText.Resource(R.string.cloudsd_download_canceled)
    is CloudMediaFailureReason.Preempted -> UiText.Resource(R.string.cloudsd_download_failed)
    is CloudMediaFailureReason.InvalidInput,
    is CloudMediaFailureReason.ProcessingFailed,
    -> when (operation) {
        // The inner when has no else branch, so adding an operation value stops compilation until
        // it gets a message here.
        CloudMediaOperation.Remux -> UiText.Resource(R.string.cloud_video_remux_failed)
        CloudMediaOperation.AudioExport -> UiText.Resource(R.string.cloud_audio_export_failed)
        CloudMediaOperation.AudioMux -> UiText.Resource(R.string.cloud_audio_mux_failed)
    }
}
