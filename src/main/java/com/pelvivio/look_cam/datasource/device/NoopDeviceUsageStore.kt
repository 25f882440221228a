/*
 * A store that remembers nothing: reads are empty and writes are discarded.
 */
package com.pelvivio.look_cam.datasource.device

object NoopDeviceUsageStore : DeviceUsageStore {
    override fun readLastPreviewTimes(): Map<String, Long> = emptyMap()
    override fun writeLastPreviewTimes(values: Map<String, Long>) = Unit
}
