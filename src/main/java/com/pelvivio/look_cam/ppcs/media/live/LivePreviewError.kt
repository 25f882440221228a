/*
 * Pairs a failure reason with an optional observed status, which defaults to null.
 */
package com.pelvivio.look_cam.ppcs.media.live

data class LivePreviewError internal constructor(
    val reason: LivePreviewFailureReason,
    val observedStatus: LivePreviewObservedStatus? = null,
)
