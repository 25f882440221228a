/*
 * Tracker that ignores every event and never grants a review request: consumeEligibleRequest
 * always returns false, and snapshot returns the all-default state.
 */
package com.pelvivio.look_cam.review

object NoopReviewPromptTracker : ReviewPromptTracker {
    override fun recordDevicePresent(nowMs: Long) = Unit

    override fun recordPreviewSuccess(nowMs: Long) = Unit

    override fun recordMediaActionSuccess(nowMs: Long) = Unit

    override fun consumeEligibleRequest(nowMs: Long): Boolean = false

    override fun markRequestCompleted(nowMs: Long) = Unit

    override fun markRequestFailed(nowMs: Long) = Unit

    override fun snapshot(): ReviewPromptState = ReviewPromptState()
}
