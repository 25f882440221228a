/*
 * Bundles per-cache time-to-live values in milliseconds and entry limits into one immutable value.
 * Each TTL is minutes times 60_000, so 10 * 60_000L is 600000 ms.
 */
package com.pelvivio.look_cam.repository.cache

data class RepositoryCachePolicy(
    val cloudFileTodayTtlMs: Long = 10 * 60_000L,
    val cloudFileHistoryTtlMs: Long = 50 * 60_000L,
    val cloudFileMaxEntries: Int = 80,
    val cloudRulerTodayTtlMs: Long = 10 * 60_000L,
    val cloudRulerHistoryTtlMs: Long = 30 * 60_000L,
    val cloudRulerMaxEntries: Int = 40,
    val cloudHistoryTtlMs: Long = 10 * 60_000L,
    val cloudHistoryMaxEntries: Int = 20,
    val tfVideoListTtlMs: Long = 10 * 60_000L,
    val tfVideoListMaxEntries: Int = 40,
    val allMessagesTtlMs: Long = 10 * 60_000L,
    val deviceMessagesTtlMs: Long = 10 * 60_000L,
    val messageMaxEntries: Int = 20,
    val localMediaTtlMs: Long = 10 * 60_000L,
    val localMediaMaxEntries: Int = 2,
) {
    /**
     * Construction fails with IllegalArgumentException if any TTL is negative or any limit is
     * below one. A TTL of zero is allowed.
     */
    init {
        require(cloudFileTodayTtlMs >= 0)
        require(cloudFileHistoryTtlMs >= 0)
        require(cloudFileMaxEntries > 0)
        require(cloudRulerTodayTtlMs >= 0)
        require(cloudRulerHistoryTtlMs >= 0)
        require(cloudRulerMaxEntries > 0)
        require(cloudHistoryTtlMs >= 0)
        require(cloudHistoryMaxEntries > 0)
        require(tfVideoListTtlMs >= 0)
        require(tfVideoListMaxEntries > 0)
        require(allMessagesTtlMs >= 0)
        require(deviceMessagesTtlMs >= 0)
        require(messageMaxEntries > 0)
        require(localMediaTtlMs >= 0)
        require(localMediaMaxEntries > 0)
    }

    companion object {
        /**
         * Built once with every default, giving 10-minute TTLs except 50 minutes for cloud file
         * history and 30 for cloud ruler history.
         */
        val Default = RepositoryCachePolicy()
    }
}
