/*
 * Applies tracker events to the stored ReviewPromptState as read, normalize, modify and write
 * cycles guarded by one lock, so calls on the same instance never interleave.
 * consumeEligibleRequest hands out at most one request at a time by stamping requestInFlightAtMs.
 * markRequestFailed clears that stamp so a later call may succeed again, while
 * markRequestCompleted records a completion time that makes the policy refuse every later request.
 */
package com.pelvivio.look_cam.review

class PersistentReviewPromptTracker(
    private val stateStore: ReviewPromptStateStore,
) : ReviewPromptTracker {
    private val lock = Any()

    override fun recordDevicePresent(nowMs: Long) {
        update { current ->
            if (current.firstDeviceSeenAtMs > 0L) {
                current
            } else {
                // Coerced to at least 1 because 0 is the unset marker, so only the first call ever
                // sets this value.
                current.copy(firstDeviceSeenAtMs = nowMs.coerceAtLeast(1L))
            }
        }
    }

    override fun recordPreviewSuccess(nowMs: Long) {
        update { current ->
            val normalized = ReviewPromptPolicy.normalize(current, nowMs)
            normalized.copy(
                successfulPreviewCount = (normalized.successfulPreviewCount + 1).coerceAtMost(Int.MAX_VALUE),
            )
        }
    }

    override fun recordMediaActionSuccess(nowMs: Long) {
        update { current ->
            val normalized = ReviewPromptPolicy.normalize(current, nowMs)
            normalized.copy(
                successfulMediaActionCount = (normalized.successfulMediaActionCount + 1).coerceAtMost(Int.MAX_VALUE),
            )
        }
    }

    override fun consumeEligibleRequest(nowMs: Long): Boolean {
        // Example: a request consumed at 1,000 blocks further consumption until a mark call
        // arrives, or until now passes 301,000 and normalize drops the stamp as stale.
        val safeNowMs = nowMs.coerceAtLeast(1L)
        return updateAndReturn { current ->
            val normalized = ReviewPromptPolicy.normalize(current, safeNowMs)
            // The normalized state is written back even when the request is refused, so a cleared
            // stale in-flight stamp is persisted.
            if (!ReviewPromptPolicy.isEligible(normalized, safeNowMs)) {
                normalized to false
            } else {
                normalized.copy(requestInFlightAtMs = safeNowMs) to true
            }
        }
    }

    override fun markRequestCompleted(nowMs: Long) {
        update { current ->
            ReviewPromptPolicy.normalize(current, nowMs).copy(
                requestInFlightAtMs = 0L,
                requestCompletedAtMs = nowMs.coerceAtLeast(1L),
            )
        }
    }

    override fun markRequestFailed(nowMs: Long) {
        update { current ->
            ReviewPromptPolicy.normalize(current, nowMs).copy(
                requestInFlightAtMs = 0L,
            )
        }
    }

    /**
     * Returns the stored values as they are, without normalizing them.
     */
    override fun snapshot(): ReviewPromptState = synchronized(lock) {
        stateStore.read()
    }

    private fun update(transform: (ReviewPromptState) -> ReviewPromptState) {
        synchronized(lock) {
            val current = stateStore.read()
            val next = transform(current)
            stateStore.write(next)
        }
    }

    private fun updateAndReturn(transform: (ReviewPromptState) -> Pair<ReviewPromptState, Boolean>): Boolean {
        return synchronized(lock) {
            val current = stateStore.read()
            val (next, result) = transform(current)
            stateStore.write(next)
            result
        }
    }
}
