package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.map

interface LanSearchRepository {
    /**
     * Emits lists of strings; stop or stopAndAwaitIdle ends the search.
     */
    fun search(): Flow<List<String>>
    fun stop()

    /**
     * Each id that [search] finds, as a device named after its id.
     */
    fun searchDevices(): Flow<Device> = search().flatMapConcat { ids -> ids.asFlow() }
        .map { id -> Device(deviceId = id, alias = id, status = DeviceStatus.Online) }

    /**
     * Stops LAN search. The default implementation only calls [stop].
     */
    suspend fun stopAndAwaitIdle() {
        stop()
    }
}
