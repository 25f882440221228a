/*
 * Decides whether a status timestamp is recent enough to reuse, with a 15-second reuse window and
 * a 60-second preview window.
 */
package com.pelvivio.look_cam.repository.device

internal object DeviceStatusFreshness {
    // 状态复用窗口 15 秒，预览窗口 60 秒。
    const val STATUS_REUSE_WINDOW_MS: Long = 15_000L
    const val STATUS_PREVIEW_WINDOW_MS: Long = 60_000L

    fun isFresh(
        statusUpdatedAtMs: Long,
        nowMs: Long,
        reuseWindowMs: Long = STATUS_REUSE_WINDOW_MS,
    ): Boolean {
        // A timestamp of zero or less counts as never updated, and a timestamp later than nowMs
        // also fails. For example, updated 10_000 and now 25_000 gives an elapsed time of 15_000,
        // which is fresh, while now 25_001 is stale.
        if (statusUpdatedAtMs <= 0L) return false
        val elapsed = nowMs - statusUpdatedAtMs
        return !(elapsed < 0L || elapsed > reuseWindowMs)
    }

    fun isPreviewFresh(
        statusUpdatedAtMs: Long,
        nowMs: Long,
        previewWindowMs: Long = STATUS_PREVIEW_WINDOW_MS,
    ): Boolean = isFresh(statusUpdatedAtMs, nowMs, reuseWindowMs = previewWindowMs)
}
