/*
 * Loads and saves a map of device IDs to their last preview timestamps.
 */
package com.pelvivio.look_cam.datasource.device

interface DeviceUsageStore {
    fun readLastPreviewTimes(): Map<String, Long>
    fun writeLastPreviewTimes(values: Map<String, Long>)
}
