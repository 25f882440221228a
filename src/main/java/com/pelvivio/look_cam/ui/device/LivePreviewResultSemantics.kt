/*
 * Turns live preview outcomes into what the device UI shows: a string-resource message and, where
 * one can be inferred, a DeviceStatus. toUiError builds both from a LivePreviewError, and the
 * status it reports comes from the device's observed status when one exists, otherwise from the
 * failure reason. For ConnectionLost, the message is chosen from the status mapping of that same
 * reason, so the disconnect-code table in toDeviceStatus also decides the text. Each mapping
 * returns a when expression over its type, so adding a new reason or status fails to compile until
 * it is handled here.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewObservedStatus
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewResult
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewSessionOpenFailureReason
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * Only the message survives a failure; the reason itself is not carried into AppResult.Error.
 */
internal fun <T> LivePreviewResult<out T>.toAppResult(): AppResult<T> {
    return when (this) {
        is LivePreviewResult.Success -> AppResult.Success(value)
        is LivePreviewResult.Failure -> AppResult.Error(message = reason.toUiMessage())
    }
}

internal fun LivePreviewError.toUiError(): LivePreviewUiError {
    val message = reason.toUiMessage()
    // An observed status takes priority; the reason mapping may also give null, leaving
    // observedStatus unset in the result.
    val status = observedStatus?.toDeviceStatus()
        ?: reason.toDeviceStatus()
    return LivePreviewUiError(
        message = message,
        observedStatus = status,
    )
}

/**
 * InvalidPlaybackSource, CommandFailed and InvalidResponse all share the same command-failed text.
 */
internal fun LivePreviewFailureReason.toUiMessage(): UiText {
    return when (this) {
        LivePreviewFailureReason.NotConnected -> UiText.Resource(R.string.live_view_error_not_connected)
        LivePreviewFailureReason.InvalidDeviceId -> UiText.Resource(R.string.live_view_error_invalid_device)
        LivePreviewFailureReason.InvalidPlaybackSource -> UiText.Resource(R.string.live_view_error_command_failed)
        LivePreviewFailureReason.PpcsUnavailable ->
            UiText.Resource(R.string.live_view_error_ppcs_unavailable)
        LivePreviewFailureReason.DecoderUnavailable ->
            UiText.Resource(R.string.live_view_error_decoder_unavailable)
        LivePreviewFailureReason.CommandFailed ->
            UiText.Resource(R.string.live_view_error_command_failed)
        LivePreviewFailureReason.InvalidResponse ->
            UiText.Resource(R.string.live_view_error_command_failed)
        LivePreviewFailureReason.StartupTimeout ->
            UiText.Resource(R.string.live_view_error_connect_failed_format)
        LivePreviewFailureReason.PlaybackTimeout ->
            UiText.Resource(R.string.playback_error_timeout)
        is LivePreviewFailureReason.SessionOpenFailed -> reason.toUiMessage()
        is LivePreviewFailureReason.ConnectionLost -> {
            // Code -6 maps to Offline and shows the offline text, and code -8 shows the
            // invalid-device text. An unlisted code such as -1 falls to else and is formatted into
            // the disconnected message.
            when (toDeviceStatus()) {
                DeviceStatus.Offline -> UiText.Resource(R.string.live_view_error_offline)
                DeviceStatus.InvalidId -> UiText.Resource(R.string.live_view_error_invalid_device)
                else ->
                    UiText.Resource(
                        R.string.live_view_error_disconnected_format,
                        listOf(code),
                    )
            }
        }
        is LivePreviewFailureReason.DeviceRejected -> UiText.Resource(R.string.dev_lock_fail)
    }
}

/**
 * Private, so it is reached only through SessionOpenFailed above. Unknown falls back to the
 * generic operation-failed text.
 */
private fun LivePreviewSessionOpenFailureReason.toUiMessage(): UiText {
    return when (this) {
        LivePreviewSessionOpenFailureReason.PasswordError -> UiText.Resource(R.string.live_view_error_password)
        LivePreviewSessionOpenFailureReason.InvalidId -> UiText.Resource(R.string.live_view_error_invalid_device)
        LivePreviewSessionOpenFailureReason.Offline -> UiText.Resource(R.string.device_status_offline)
        LivePreviewSessionOpenFailureReason.ConnectOver -> UiText.Resource(R.string.device_status_connect_over)
        LivePreviewSessionOpenFailureReason.Denied -> UiText.Resource(R.string.device_status_denied)
        LivePreviewSessionOpenFailureReason.Unknown -> UiText.Resource(R.string.global_operation_failed)
    }
}

/**
 * Null means the reason tells nothing about the device itself, so toUiError leaves the status
 * unknown.
 */
internal fun LivePreviewFailureReason.toDeviceStatus(): DeviceStatus? {
    return when (this) {
        LivePreviewFailureReason.NotConnected,
        LivePreviewFailureReason.CommandFailed,
        LivePreviewFailureReason.DecoderUnavailable,
        LivePreviewFailureReason.PpcsUnavailable,
        LivePreviewFailureReason.InvalidPlaybackSource,
        LivePreviewFailureReason.InvalidResponse,
        LivePreviewFailureReason.PlaybackTimeout,
        LivePreviewFailureReason.StartupTimeout,
        is LivePreviewFailureReason.DeviceRejected -> null
        LivePreviewFailureReason.InvalidDeviceId -> DeviceStatus.InvalidId
        is LivePreviewFailureReason.SessionOpenFailed -> {
            // Unknown gives null so no status is claimed for an unclassified open failure.
            when (reason) {
                LivePreviewSessionOpenFailureReason.PasswordError -> DeviceStatus.PasswordError
                LivePreviewSessionOpenFailureReason.InvalidId -> DeviceStatus.InvalidId
                LivePreviewSessionOpenFailureReason.Offline -> DeviceStatus.Offline
                LivePreviewSessionOpenFailureReason.ConnectOver -> DeviceStatus.ConnectOver
                LivePreviewSessionOpenFailureReason.Denied -> DeviceStatus.Denied
                LivePreviewSessionOpenFailureReason.Unknown -> null
            }
        }
        is LivePreviewFailureReason.ConnectionLost -> {
            // Map known disconnect codes onto a device status; others stay unknown.
            when (code) {
                -8, -4 -> DeviceStatus.InvalidId
                -6, -3 -> DeviceStatus.Offline
                else -> null
            }
        }
    }
}

/**
 * Total and one-to-one, never null, which is why toUiError uses it first.
 */
internal fun LivePreviewObservedStatus.toDeviceStatus(): DeviceStatus {
    return when (this) {
        LivePreviewObservedStatus.Online -> DeviceStatus.Online
        LivePreviewObservedStatus.Offline -> DeviceStatus.Offline
        LivePreviewObservedStatus.PasswordError -> DeviceStatus.PasswordError
        LivePreviewObservedStatus.InvalidId -> DeviceStatus.InvalidId
        LivePreviewObservedStatus.ConnectOver -> DeviceStatus.ConnectOver
        LivePreviewObservedStatus.Denied -> DeviceStatus.Denied
    }
}
