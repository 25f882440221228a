/*
 * Decides when a review prompt may be requested: the device must have been seen, at least three
 * previews and one media action must have succeeded, no request may be in flight or completed, and
 * the first sighting must be no more than seven days old. normalize clamps negative values to zero
 * and drops in-flight stamps older than five minutes.
 */
package com.pelvivio.look_cam.review

object ReviewPromptPolicy {
    const val REQUIRED_PREVIEW_COUNT: Int = 3
    const val REQUIRED_MEDIA_ACTION_COUNT: Int = 1
    const val ELIGIBILITY_WINDOW_MS: Long = 7L * 24L * 60L * 60L * 1000L

    private const val REQUEST_IN_FLIGHT_STALE_MS: Long = 5L * 60L * 1000L

    fun normalize(
        state: ReviewPromptState,
        nowMs: Long,
    ): ReviewPromptState {
        val safeNowMs = nowMs.coerceAtLeast(1L)
        val inFlightAtMs = state.requestInFlightAtMs.coerceAtLeast(0L)
        // An in-flight request older than the stale threshold is treated as abandoned.
        val isStaleInFlight = inFlightAtMs > 0L && safeNowMs - inFlightAtMs > REQUEST_IN_FLIGHT_STALE_MS
        return state.copy(
            firstDeviceSeenAtMs = state.firstDeviceSeenAtMs.coerceAtLeast(0L),
            successfulPreviewCount = state.successfulPreviewCount.coerceAtLeast(0),
            successfulMediaActionCount = state.successfulMediaActionCount.coerceAtLeast(0),
            requestInFlightAtMs = if (isStaleInFlight) 0L else inFlightAtMs,
            requestCompletedAtMs = state.requestCompletedAtMs.coerceAtLeast(0L),
        )
    }

    fun isEligible(
        state: ReviewPromptState,
        nowMs: Long,
    ): Boolean {
        val normalized = normalize(state, nowMs)
        if (normalized.firstDeviceSeenAtMs <= 0L) return false
        if (normalized.requestCompletedAtMs > 0L) return false
        if (normalized.requestInFlightAtMs > 0L) return false
        if (normalized.successfulPreviewCount < REQUIRED_PREVIEW_COUNT) return false
        if (normalized.successfulMediaActionCount < REQUIRED_MEDIA_ACTION_COUNT) return false
        // Example: first seen at 1,000 and now at 604,801,000 gives exactly the window of
        // 604,800,000, which still counts, while one millisecond later does not.
        return nowMs - normalized.firstDeviceSeenAtMs <= ELIGIBILITY_WINDOW_MS
    }
}
