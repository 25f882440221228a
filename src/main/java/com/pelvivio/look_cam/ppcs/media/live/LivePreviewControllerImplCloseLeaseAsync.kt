/*
 * Suspends until the given session lease has closed itself.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease

internal suspend fun closeLease(lease: PpcsSessionLease) {
    lease.close()
}
