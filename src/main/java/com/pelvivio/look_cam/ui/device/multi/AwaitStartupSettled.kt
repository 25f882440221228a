package com.pelvivio.look_cam.ui.device.multi

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitStartupSettled(
    startupSettled: CompletableDeferred<Unit>,
) {
    // Suspends until startupSettled completes, such as by the slot's first frame or first error.
    startupSettled.await()
}
