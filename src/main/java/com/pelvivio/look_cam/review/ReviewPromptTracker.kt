/*
 * Records review-prompt events, with times that default to the wall clock. In the persistent
 * tracker, a true result from consumeEligibleRequest leaves a request in flight until it is marked
 * completed, marked failed or goes stale.
 */
package com.pelvivio.look_cam.review

interface ReviewPromptTracker {
    fun recordDevicePresent(nowMs: Long = System.currentTimeMillis())

    fun recordPreviewSuccess(nowMs: Long = System.currentTimeMillis())

    fun recordMediaActionSuccess(nowMs: Long = System.currentTimeMillis())

    fun consumeEligibleRequest(nowMs: Long = System.currentTimeMillis()): Boolean

    fun markRequestCompleted(nowMs: Long = System.currentTimeMillis())

    fun markRequestFailed(nowMs: Long = System.currentTimeMillis())

    fun snapshot(): ReviewPromptState
}
