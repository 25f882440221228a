/*
 * Holds session leases in memory, keyed by a trimmed entry token, so that one caller can hand a
 * lease off and a later caller can take it exactly once. Every handoff and consume first prunes,
 * under a single lock, any entries at least maxAgeMs old. It then adds or removes one entry. Each
 * lease that leaves the map other than through a matching consume is closed on a background IO
 * coroutine after the lock is released. A consume whose device does not match still removes the
 * entry, so a token never yields a lease twice.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 预览会话交接用的内存句柄池。
 *
 * 关键约束：
 * 1. 只做 lease 托管，不负责直接解释会话状态；
 * 2. 一次性消费语义，同一个句柄只能被取走一次；
 * 3. 清理时异步关闭 lease，避免 clear/prune 阻塞调用线程。
 */
internal class InMemoryLivePreviewSessionHandoffStore(
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val maxAgeMs: Long = DEFAULT_MAX_AGE_MS
) : LivePreviewSessionHandoffStore {

    private companion object {
        /** 句柄默认有效期（毫秒），超时后被清理并关闭。 */
        private const val DEFAULT_MAX_AGE_MS: Long = 30_000L
    }

    private data class PendingSession(
        val entryToken: String,
        val deviceId: String,
        val lease: PpcsSessionLease,
        val createdAtMs: Long
    )

    // The SupervisorJob keeps one failing close job from cancelling the other close jobs in this
    // scope.
    private val closeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    // Insertion-ordered map keyed by trimmed token; it holds at most one pending session per
    // token.
    private val pendingByEntryToken = linkedMapOf<String, PendingSession>()

    /**
     * 暂存会话 lease，并替换同 token 的旧值。
     *
     * 若参数非法或存储发生覆盖，直接异步关闭对应句柄，避免资源泄漏。
     */
    override fun handoff(entryToken: String, deviceId: String, lease: PpcsSessionLease) {
        val normalizedToken = entryToken.trim()
        val normalizedDeviceId = deviceId.trim()
        /**
         * A blank token or device cannot be stored, so the lease is closed here rather than
         * dropped unclosed.
         */
        if (normalizedToken.isBlank() || normalizedDeviceId.isBlank()) {
            closeLeaseAsync(lease)
            return
        }
        val staleLeases = synchronized(lock) {
            val prunedLeases = pruneExpiredLocked(nowProvider())
            val replaced = pendingByEntryToken.put(
                normalizedToken,
                PendingSession(
                    entryToken = normalizedToken,
                    deviceId = normalizedDeviceId,
                    lease = lease,
                    createdAtMs = nowProvider()
                )
            )
            // Both the pruned leases and any lease replaced under the same token are returned, so
            // they are closed outside the lock.
            prunedLeases + listOfNotNull(replaced?.lease)
        }
        closeLeasesAsync(staleLeases)
    }

    /**
     * 一次性消费 token 对应句柄。
     *
     * 设备不匹配时直接删除并关闭 lease；
     * 消费行为同时顺带清理过期句柄。
     */
    override fun consume(entryToken: String, deviceId: String): PpcsSessionLease? {
        val normalizedToken = entryToken.trim()
        val normalizedDeviceId = deviceId.trim()
        // Blank input returns null without pruning or touching the map.
        if (normalizedToken.isBlank() || normalizedDeviceId.isBlank()) {
            return null
        }
        val consumed = synchronized(lock) {
            val staleLeases = pruneExpiredLocked(nowProvider())
            val session = pendingByEntryToken.remove(normalizedToken)
            // Example: with a stored deviceId of "cam1", consuming with " cam1 " trims to "cam1"
            // and returns the lease. Consuming with "cam2" still removes the entry, closes its
            // lease and returns null.
            val resultLease = if (session?.deviceId == normalizedDeviceId) {
                session.lease
            } else {
                null
            }
            val closeLeases = if (session != null && session.deviceId != normalizedDeviceId) {
                staleLeases + session.lease
            } else {
                staleLeases
            }
            ConsumedPending(lease = resultLease, staleLeases = closeLeases)
        }
        closeLeasesAsync(consumed.staleLeases)
        return consumed.lease
    }

    /**
     * 清空全部待接管句柄。
     *
     * 为避免阻塞调用线程，关闭 lease 放到后台协程执行。
     */
    override fun clear() {
        val staleLeases = synchronized(lock) {
            val snapshots = pendingByEntryToken.values.map { it.lease }
            pendingByEntryToken.clear()
            snapshots
        }
        closeLeasesAsync(staleLeases)
    }

    /**
     * 在加锁上下文内清理超时句柄，返回需要关闭的 lease 清单。
     */
    private fun pruneExpiredLocked(nowMs: Long): List<PpcsSessionLease> {
        if (pendingByEntryToken.isEmpty()) {
            return emptyList()
        }
        val expiredTokens = pendingByEntryToken.values
            .filter { nowMs - it.createdAtMs >= maxAgeMs }
            .map { it.entryToken }
        if (expiredTokens.isEmpty()) {
            return emptyList()
        }
        return buildList {
            expiredTokens.forEach { token ->
                pendingByEntryToken.remove(token)?.lease?.let { lease ->
                    add(lease)
                }
            }
        }
    }

    private fun closeLeasesAsync(leases: List<PpcsSessionLease>) {
        leases.forEach { closeLeaseAsync(it) }
    }

    private fun closeLeaseAsync(lease: PpcsSessionLease) {
        closeScope.launch {
            // Close failures are swallowed, so one failing lease does not affect the others.
            runCatching { lease.close() }
        }
    }

    private data class ConsumedPending(
        val lease: PpcsSessionLease?,
        val staleLeases: List<PpcsSessionLease>
    )
}
