/*
 * Delegates LAN search to PpcsLanSearchClient without adding logic. Search results arrive as a
 * flow of string lists, and it can stop the search either at once or suspending until idle.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchClient
import kotlinx.coroutines.flow.Flow

class PpcsLanSearchRepository(
    private val client: PpcsLanSearchClient,
) : LanSearchRepository {
    override fun search(): Flow<List<String>> = client.search()

    override fun stop() {
        client.stop()
    }

    override suspend fun stopAndAwaitIdle() {
        client.stopAndAwaitIdle()
    }
}
