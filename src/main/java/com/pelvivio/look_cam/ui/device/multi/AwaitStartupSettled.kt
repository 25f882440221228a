/*
 * Suspends the caller until the shared startup deferred is completed elsewhere.
 */
package com.pelvivio.look_cam.ui.device.multi

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitStartupSettled(
    startupSettled: CompletableDeferred<Unit>,
) {
    startupSettled.await()
}
