package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.flow.Flow

interface LanSearchRepository {
    /**
     * Emits lists of strings; stop or stopAndAwaitIdle ends the search.
     */
    fun search(): Flow<List<String>>
    fun stop()

    /**
     * Stops LAN search. The default implementation only calls [stop].
     */
    suspend fun stopAndAwaitIdle() {
        stop()
    }
}
