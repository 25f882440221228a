/*
 * Suspends until the given stopped session lease finishes closing.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease

private suspend fun closeStoppedLease(stoppedLease: PpcsSessionLease) {
    stoppedLease.close()
}
