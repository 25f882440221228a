/*
 * Holds the newest invalidation per device as an observable map; markDirty records one and
 * latestFor reads it back.
 */
package com.pelvivio.look_cam.ui.refresh

import kotlinx.coroutines.flow.StateFlow

/**
 * 按设备暂存最新失效提示。
 */
interface RefreshInvalidationStore {
    val invalidations: StateFlow<Map<String, RefreshInvalidation>>

    /**
     * 记录单设备最新失效提示。
     */
    fun markDirty(deviceId: String?, reason: PageRefreshReason)

    fun latestFor(deviceId: String?): RefreshInvalidation?
}
