/*
 * Declares a store that hands a session lease from one live-preview step to the next.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease

interface LivePreviewSessionHandoffStore {
    fun handoff(entryToken: String, deviceId: String, lease: PpcsSessionLease)

    /**
     * Returns null when no lease is held for this token and device pair.
     */
    fun consume(entryToken: String, deviceId: String): PpcsSessionLease?

    fun clear()
}
