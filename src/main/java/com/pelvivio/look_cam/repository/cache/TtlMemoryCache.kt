/*
 * Stores values with their load time and returns them only while their age fits a TTL given by the
 * caller. Past maxEntries, it drops the least recently used entry. Every method is synchronized on
 * the instance, so all operations share one lock.
 */
package com.pelvivio.look_cam.repository.cache

/**
 * Maly thread-safe cache doplnek pro repository.
 *
 * Cache je in-memory (process-local); polozky starsi nez TTL se pri cteni zahodi.
 */
class TtlMemoryCache<K : Any, V : Any>(
    private val maxEntries: Int,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    private data class Entry<V>(
        val value: V,
        val loadedAtMs: Long,
    )

    // access-order LRU: pri prekroceni maxEntries se vyhodi nejdele nepouzita polozka
    private val entries = object : LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
        /**
         * LinkedHashMap calls this after each insert. With maxEntries 2, a third put drops the
         * entry read or written longest ago.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Entry<V>>): Boolean {
            return size > maxEntries
        }
    }

    @Synchronized
    fun getFresh(key: K, ttlMs: Long): V? {
        val entry = entries[key] ?: return null
        val age = nowProvider() - entry.loadedAtMs
        // A future timestamp, which gives a negative age, also counts as stale. A ttlMs of 0
        // passes only when the age is exactly 0.
        if (age in 0..ttlMs) {
            return entry.value
        }
        entries.remove(key)
        return null
    }

    @Synchronized
    fun put(key: K, value: V) {
        entries[key] = Entry(value, nowProvider())
    }

    @Synchronized
    fun invalidate(key: K) {
        entries.remove(key)
    }

    @Synchronized
    fun invalidateWhere(predicate: (K) -> Boolean) {
        // Removing through the iterator avoids ConcurrentModificationException while scanning.
        val iterator = entries.keys.iterator()
        while (iterator.hasNext()) {
            if (predicate(iterator.next())) {
                iterator.remove()
            }
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
