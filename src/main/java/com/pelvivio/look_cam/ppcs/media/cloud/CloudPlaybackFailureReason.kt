/*
 * Lists the causes of a playback failure as stateless singletons that
 * CloudPlaybackCallback.onError receives. Because they are data objects, each gets a readable
 * toString and equality.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

sealed interface CloudPlaybackFailureReason {
    data object InvalidSource : CloudPlaybackFailureReason

    data object CommandFailed : CloudPlaybackFailureReason

    data object PlaybackTimeout : CloudPlaybackFailureReason

    data object DecoderUnavailable : CloudPlaybackFailureReason
}
