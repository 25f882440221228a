package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface LanSearchRepository {
    /**
     * Emits lists of strings; stop or stopAndAwaitIdle ends the search.
     */
    fun search(): Flow<List<String>>
    fun stop()

    /**
     * Each id [search] finds, once, as a device found online on this network (named after its id).
     */
    fun searchDevices(): Flow<Device> = flow {
        val seen = mutableSetOf<String>()
        search().collect { ids ->
            ids.filter { seen.add(it) }.forEach { emit(Device(deviceId = it, alias = it, status = DeviceStatus.Online)) }
        }
    }

    /**
     * Stops LAN search. The default implementation only calls [stop].
     */
    suspend fun stopAndAwaitIdle() {
        stop()
    }
}
