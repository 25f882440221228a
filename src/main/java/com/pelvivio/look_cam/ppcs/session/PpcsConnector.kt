/*
 * open turns a route into an integer session ID that close later releases.
 */
package com.pelvivio.look_cam.ppcs.session

/**
 * 与设备的底层 PPCS 连接/建链抽象。
 */
interface PpcsConnector {
    suspend fun open(route: PpcsConnectRoute): Int
    fun close(sessionId: Int)
}
