/*
 * Persisted review-prompt progress, where a timestamp of 0 means that event has not happened.
 */
package com.pelvivio.look_cam.review

data class ReviewPromptState(
    val firstDeviceSeenAtMs: Long = 0L,
    val successfulPreviewCount: Int = 0,
    val successfulMediaActionCount: Int = 0,
    val requestInFlightAtMs: Long = 0L,
    val requestCompletedAtMs: Long = 0L,
)
