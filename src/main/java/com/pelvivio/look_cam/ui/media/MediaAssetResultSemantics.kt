/*
 * Converts media-asset operation results into app results, turning each failure reason into a UI
 * message chosen by both the reason and the operation that failed. Capture failures get
 * capture-specific strings, while start and stop recording share the recording strings.
 */
package com.pelvivio.look_cam.ui.media

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.MediaAssetFailureReason
import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.media.MediaAssetOperation

/**
 * A success value passes through unchanged; a failure supplies only a UI message, so the original
 * reason is not available to callers.
 */
fun <T> MediaAssetOpResult<T>.toAppResult(): AppResult<T> {
    return when (this) {
        is MediaAssetOpResult.Success -> AppResult.Success(value)
        is MediaAssetOpResult.Failure -> AppResult.Error(
            message = reason.toUiMessage(),
        )
    }
}

private fun MediaAssetFailureReason.toUiMessage(): UiText {
    return when (this) {
        is MediaAssetFailureReason.NoFrame -> {
            // This when is used as a value with no else branch, so a new MediaAssetOperation will
            // not compile until it is mapped here.
            when (operation) {
                MediaAssetOperation.Capture -> UiText.Resource(R.string.live_view_capture_no_frame)
                MediaAssetOperation.StartRecording,
                MediaAssetOperation.StopRecording,
                -> UiText.Resource(R.string.live_view_record_no_frame)
            }
        }

        // Matched by equality rather than type, so this reason carries no operation and always
        // maps to the same message.
        MediaAssetFailureReason.RecordingNotStarted -> {
            UiText.Resource(R.string.live_view_record_not_started)
        }

        is MediaAssetFailureReason.ProcessingFailed -> {
            // For example, ProcessingFailed during StopRecording yields live_view_record_failed.
            when (operation) {
                MediaAssetOperation.Capture -> UiText.Resource(R.string.live_view_capture_failed)
                MediaAssetOperation.StartRecording,
                MediaAssetOperation.StopRecording,
                -> UiText.Resource(R.string.live_view_record_failed)
            }
        }
    }
}
