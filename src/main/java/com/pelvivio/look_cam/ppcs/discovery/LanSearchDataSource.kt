package com.pelvivio.look_cam.ppcs.discovery

import kotlinx.coroutines.flow.Flow

/**
 * Streams LAN search results as strings; implementations decide how stopping completes.
 */
interface LanSearchDataSource {
    fun search(): Flow<String>
    fun stop()

    /**
     * Stops the search. The default implementation simply delegates to [stop].
     */
    suspend fun stopAndAwaitIdle() {
        stop()
    }
}
