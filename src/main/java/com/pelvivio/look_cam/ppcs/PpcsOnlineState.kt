/*
 * Five singleton device online states that hold no data; any error code is carried next to them in
 * PpcsOnlineResult.
 */
package com.pelvivio.look_cam.ppcs

/**
 * 设备在线状态
 */
sealed class PpcsOnlineState {
    data object Online : PpcsOnlineState()
    data object Offline : PpcsOnlineState()
    data object InvalidId : PpcsOnlineState()
    data object NotInitialized : PpcsOnlineState()
    data object UnknownError : PpcsOnlineState()
}
