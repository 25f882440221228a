/*
 * Handle returned by register; calling unregister stops listener updates.
 */
package com.pelvivio.look_cam.base.network

interface NetworkAvailabilityRegistration {
    fun unregister()
}
