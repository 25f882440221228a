/*
 * Declares a suspending network probe whose UDP port defaults to 0.
 */
package com.pelvivio.look_cam.ppcs

interface PpcsSdkDiagnostics {
    suspend fun detectNetwork(udpPort: Int = 0): PpcsNetworkDetectResult
}
