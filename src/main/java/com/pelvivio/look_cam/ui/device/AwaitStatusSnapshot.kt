/*
 * Suspends until the deferred status request completes, returning its result or rethrowing its
 * failure.
 */
package com.pelvivio.look_cam.ui.device

import kotlinx.coroutines.Deferred

private suspend fun awaitStatusSnapshot(statusRequest: Deferred<DeviceStatusResult>): DeviceStatusResult {
    return statusRequest.await()
}
