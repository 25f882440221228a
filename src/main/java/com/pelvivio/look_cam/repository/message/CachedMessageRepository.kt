/*
 * Wraps another MessageRepository with an in-memory TTL cache of latest-message lists, keyed by
 * normalized device id and limit. A load returns a fresh cached list when there is one, and
 * otherwise asks the delegate. Only successful results are stored. A refresh drops its key before
 * fetching. Invalidation and successful deletes remove matching entries and then forward to the
 * delegate.
 */
package com.pelvivio.look_cam.repository.message

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.cache.TtlMemoryCache

class CachedMessageRepository(
    private val delegate: MessageRepository,
    nowProvider: () -> Long = { System.currentTimeMillis() },
    private val cachePolicy: RepositoryCachePolicy = RepositoryCachePolicy.Default
) : MessageRepository {
    // Built only by messageKey, so a null or blank id and a limit of zero or less all fall into
    // the same entry. For example, (" ", 0) and (null, 1) share one entry.
    private data class MessageKey(val deviceId: String, val limit: Int)

    private val messageCache = TtlMemoryCache<MessageKey, List<AlarmMessage>>(
        maxEntries = cachePolicy.messageMaxEntries,
        nowProvider = nowProvider
    )

    override suspend fun loadLatestMessages(
        deviceId: String?,
        limit: Int
    ): AppResult<List<AlarmMessage>> {
        val key = messageKey(deviceId, limit)
        /**
         * The TTL is chosen from the normalized key, so a blank id gets the all-devices TTL.
         */
        val ttlMs = if (key.deviceId == ALL_DEVICE_KEY) {
            cachePolicy.allMessagesTtlMs
        } else {
            cachePolicy.deviceMessagesTtlMs
        }
        val cached = messageCache.getFresh(key, ttlMs)
        if (cached != null) {
            return AppResult.Success(cached)
        }
        return fetchLatestMessages(key = key, deviceId = deviceId, limit = limit)
    }

    override suspend fun refreshLatestMessages(
        deviceId: String?,
        limit: Int
    ): AppResult<List<AlarmMessage>> {
        val key = messageKey(deviceId, limit)
        // Dropping the key first means a failed refresh leaves no stale list behind, and the next
        // load goes to the delegate.
        messageCache.invalidate(key)
        return fetchLatestMessages(key = key, deviceId = deviceId, limit = limit)
    }

    override fun invalidateMessages(deviceId: String?) {
        // Uses the same normalization as messageKey, so a blank id clears the whole cache.
        val normalized = deviceId?.trim()?.takeIf { it.isNotBlank() }
        if (normalized == null) {
            messageCache.clear()
        } else {
            // Per-device invalidation also drops the all-devices entries.
            messageCache.invalidateWhere { key ->
                key.deviceId == normalized || key.deviceId == ALL_DEVICE_KEY
            }
        }
        // Gets the raw, unnormalized id.
        delegate.invalidateMessages(deviceId)
    }

    override fun consumeLastSyncWarning(): UiText? {
        return delegate.consumeLastSyncWarning()
    }

    /**
     * Pass-through delete, but invalidate every cached message list on success
     * so the next [loadLatestMessages] fetches from the delegate again.
     */
    override suspend fun deleteMessage(messageId: Long): AppResult<Unit> {
        val result = delegate.deleteMessage(messageId)
        if (result is AppResult.Success) {
            // The message's device is unknown here, so every entry is cleared.
            invalidateMessages(deviceId = null)
        }
        return result
    }

    private suspend fun fetchLatestMessages(
        key: MessageKey,
        deviceId: String?,
        limit: Int
    ): AppResult<List<AlarmMessage>> {
        val result = delegate.loadLatestMessages(deviceId, limit)
        if (result is AppResult.Success) {
            // Failures are not cached, so the next load retries the delegate.
            messageCache.put(key, result.data)
        }
        return result
    }

    private fun messageKey(deviceId: String?, limit: Int): MessageKey {
        val normalized = deviceId?.trim()?.takeIf { it.isNotBlank() } ?: ALL_DEVICE_KEY
        // A limit of -5 becomes 1.
        return MessageKey(deviceId = normalized, limit = limit.coerceAtLeast(1))
    }

    private companion object {
        // Cache key used when no device is given
        private const val ALL_DEVICE_KEY = "__all__"
    }
}
