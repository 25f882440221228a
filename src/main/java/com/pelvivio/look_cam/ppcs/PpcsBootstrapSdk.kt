/*
 * Declares SDK startup and the online check for a virtual device ID.
 */
package com.pelvivio.look_cam.ppcs

interface PpcsBootstrapSdk {
    fun ensureInitialized(): Boolean

    /**
     * 检测虚拟 ID 对应的设备是否在线。
     */
    fun checkOnline(virtualDeviceId: String): PpcsOnlineResult
}
