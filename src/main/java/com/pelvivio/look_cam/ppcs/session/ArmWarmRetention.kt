package com.pelvivio.look_cam.ppcs.session

import kotlinx.coroutines.delay

/** 暖会话保留 TTL：等待 [ttlMs] 后交给 expireWarmSession 处理。 */
private suspend fun PpcsSessionManagerImpl.armWarmRetention(ttlMs: Long, deviceId: String, sessionId: Int) {
    // If the calling job is cancelled during the delay, expiry never runs.
    delay(ttlMs)
    expireWarmSession(deviceId, sessionId)
}
