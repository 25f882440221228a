/*
 * Turns device file failure reasons into user-facing string resources, and folds a
 * DeviceFileOpResult into an AppResult whose failures carry one of those messages.
 */
package com.pelvivio.look_cam.repository.devfile

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.devfile.DeviceFileFailureReason
import com.pelvivio.look_cam.ppcs.media.devfile.DeviceFileOpResult

/**
 * Several reasons share a message, such as InvalidPath with CommandFailed and DownloadWriteFailed
 * with DownloadFailed. For ReadFailed, codes -19, -16, -14, -13 and -12 pick the disconnected
 * format and any other code the connect-failed one. For example, ReadFailed(-16) shows the
 * disconnected text with -16 and ReadFailed(-5) the connect-failed text with -5.
 */
fun DeviceFileFailureReason.toUiMessage(): UiText = when (this) {
    DeviceFileFailureReason.InvalidDevice,
    DeviceFileFailureReason.InvalidId -> UiText.Resource(R.string.live_view_error_invalid_device)

    DeviceFileFailureReason.PasswordError -> UiText.Resource(R.string.live_view_error_password)
    DeviceFileFailureReason.Offline -> UiText.Resource(R.string.live_view_error_offline)

    // ConnectOver shows the same text as ReadFailed(-19).
    DeviceFileFailureReason.ConnectOver ->
        UiText.Resource(R.string.live_view_error_disconnected_format, listOf(-19))

    DeviceFileFailureReason.CommandFailed -> UiText.Resource(R.string.live_view_error_command_failed)
    DeviceFileFailureReason.DecoderUnavailable -> UiText.Resource(R.string.live_view_error_decoder_unavailable)
    DeviceFileFailureReason.InvalidPath -> UiText.Resource(R.string.live_view_error_command_failed)

    is DeviceFileFailureReason.ReadFailed -> when (code) {
        -19, -16, -14, -13, -12 ->
            UiText.Resource(R.string.live_view_error_disconnected_format, listOf(code))

        else -> UiText.Resource(R.string.live_view_error_connect_failed_format, listOf(code))
    }

    DeviceFileFailureReason.DownloadTimeout -> UiText.Resource(R.string.cloudsd_download_timeout)
    DeviceFileFailureReason.DownloadCanceled -> UiText.Resource(R.string.cloudsd_download_canceled)
    DeviceFileFailureReason.DownloadWriteFailed,
    DeviceFileFailureReason.DownloadFailed -> UiText.Resource(R.string.cloudsd_download_failed)

    is DeviceFileFailureReason.DeviceRejected ->
        UiText.Resource(R.string.cloudsd_delete_failed_format, listOf(code))

    // Unknown reuses the connect-failed format with a fixed -1.
    DeviceFileFailureReason.Unknown ->
        UiText.Resource(R.string.live_view_error_connect_failed_format, listOf(-1))
}

/**
 * onSuccess runs only for Success and builds the resulting AppResult itself. Any Failure becomes
 * AppResult.Error with the mapped message, so the result type changes from T to R without needing
 * a value.
 */
fun <T, R> DeviceFileOpResult<T>.foldDeviceFileResult(
    onSuccess: (T) -> AppResult<R>
): AppResult<R> = when (this) {
    is DeviceFileOpResult.Success -> onSuccess(value)
    is DeviceFileOpResult.Failure -> AppResult.Error(message = reason.toUiMessage())
}
