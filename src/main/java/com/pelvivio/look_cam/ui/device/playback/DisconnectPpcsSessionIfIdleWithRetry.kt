/*
 * Declares an internal suspend function that returns false for any device id and makes no calls.
 */
package com.pelvivio.look_cam.ui.device.playback

/**
 * 尝试断开指定设备的空闲 PPCS 会话（带重试），返回是否断开。
 */
internal suspend fun disconnectPpcsSessionIfIdleWithRetryInternal(
    did: String
): Boolean {
    return false
}
