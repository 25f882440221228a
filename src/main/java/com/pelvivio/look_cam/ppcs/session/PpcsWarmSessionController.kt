/*
 * Keeps a device's warm session open for a time to live, and releases warm sessions with a reason.
 */
package com.pelvivio.look_cam.ppcs.session

/**
 * 后台暖连接控制器接口。
 */
interface PpcsWarmSessionController {
    fun warmSessionsEnabled(): Boolean
    suspend fun retainWarmSession(virtualDeviceId: String, ttlMs: Long = DEFAULT_WARM_SESSION_TTL_MS)
    fun releaseWarmSessions(reason: String)
}
