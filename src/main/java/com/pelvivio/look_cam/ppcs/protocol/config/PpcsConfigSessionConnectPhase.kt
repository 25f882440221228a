/*
 * Marks which connection attempt failed: the first acquire or a fresh retry.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

enum class PpcsConfigSessionConnectPhase {
    InitialAcquire,
    FreshRetryAcquire
}
