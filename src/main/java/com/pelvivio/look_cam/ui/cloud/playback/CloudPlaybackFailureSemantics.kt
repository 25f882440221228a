/*
 * Maps each cloud playback failure reason to a string resource shown to the user.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackFailureReason

fun CloudPlaybackFailureReason.toUiText(): UiText {
    // The when has no else branch, so any new reason must get its own mapping here.
    return when (this) {
        // This and the next two branches reuse the live view error strings.
        CloudPlaybackFailureReason.InvalidSource -> UiText.Resource(R.string.live_view_error_invalid_device)
        CloudPlaybackFailureReason.DecoderUnavailable -> UiText.Resource(R.string.live_view_error_decoder_unavailable)
        CloudPlaybackFailureReason.CommandFailed -> UiText.Resource(R.string.live_view_error_command_failed)
        // Only a timeout maps to a playback-specific string.
        CloudPlaybackFailureReason.PlaybackTimeout -> UiText.Resource(R.string.playback_error_timeout)
    }
}
