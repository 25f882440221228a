/*
 * Callback that receives each new NetworkSnapshot from a monitor registration.
 */
package com.pelvivio.look_cam.base.network

fun interface NetworkAvailabilityListener {
    fun onSnapshotChanged(snapshot: NetworkSnapshot)
}
