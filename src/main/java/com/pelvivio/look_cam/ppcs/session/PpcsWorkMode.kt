/*
 * How a session reaches the device: AP, peer-to-peer, relay, or unknown.
 */
package com.pelvivio.look_cam.ppcs.session

sealed interface PpcsWorkMode {
    data object Ap : PpcsWorkMode
    data object P2p : PpcsWorkMode
    data object Relay : PpcsWorkMode
    data object Unknown : PpcsWorkMode
}
