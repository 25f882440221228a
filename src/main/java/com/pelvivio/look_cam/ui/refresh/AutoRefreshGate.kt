package com.pelvivio.look_cam.ui.refresh

/**
 * Tracks whether a page should run its next automatic refresh.
 *
 * The gate compares the most recent dirty signal with the last successful load, and falls back
 * to the error, empty and stale rules of the given policy.
 */
class AutoRefreshGate(
    private val nowProvider: () -> Long = System::currentTimeMillis,
) {
    /**
     * Zero means the event never happened. The mark methods only move timestamps forward, so an
     * older call never rewinds them.
     */
    private var lastSuccessAtMs: Long = 0L
    private var lastAttemptAtMs: Long = 0L
    private var latestDirtyAtMs: Long = 0L

    /**
     * Updates the page's freshness timestamps after a successful load.
     */
    fun markSuccess(atMs: Long = nowProvider()) {
        // A success also counts as an attempt.
        markAttempt(atMs)
        if (atMs > lastSuccessAtMs) {
            lastSuccessAtMs = atMs
        }
    }

    /**
     * Records that a refresh attempt was made.
     */
    fun markAttempt(atMs: Long = nowProvider()) {
        if (atMs > lastAttemptAtMs) {
            lastAttemptAtMs = atMs
        }
    }

    /**
     * Advances the dirty marker for later invalidation checks.
     */
    fun markDirty(atMs: Long = nowProvider()) {
        if (atMs > latestDirtyAtMs) {
            latestDirtyAtMs = atMs
        }
    }

    /**
     * Syncs the gate with the given invalidation, if any.
     */
    fun syncDirty(invalidation: RefreshInvalidation?) {
        if (invalidation != null) {
            markDirty(invalidation.occurredAtMs)
        }
    }

    /**
     * Returns whether a page should refresh.
     */
    fun shouldRefresh(
        policy: AutoRefreshPolicy,
        hasContent: Boolean,
        isError: Boolean,
    ): Boolean {
        // A dirty signal newer than the last success wins over every other rule.
        if (policy.refreshWhenDirty && latestDirtyAtMs > lastSuccessAtMs) {
            return true
        }
        if (policy.refreshWhenError && isError) {
            return true
        }
        if (policy.refreshWhenEmpty && !hasContent) {
            return true
        }
        if (!policy.refreshWhenStale) {
            return false
        }
        // If nothing has ever succeeded, refresh only when nothing has been attempted, so a failed
        // first load does not retry through the stale rule.
        if (lastSuccessAtMs <= 0L) {
            return lastAttemptAtMs <= 0L
        }
        // For example, with a 60000 ms window and a success at 1000, refresh happens from 61001
        // on. Exactly 61000 does not refresh.
        return nowProvider() - lastSuccessAtMs > policy.staleWindowMs
    }
}
