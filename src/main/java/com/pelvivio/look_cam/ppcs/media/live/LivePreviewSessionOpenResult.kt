/*
 * Models the outcome of opening a live-preview session. A success carries the lease plus
 * work-mode, audio and device-type details, and a failure carries a reason.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsWorkMode

sealed interface LivePreviewSessionOpenResult {
    data class Success(
        val lease: PpcsSessionLease,
        val workMode: PpcsWorkMode,
        val sampleRate: Int,
        val audioType: Int,
        val deviceType: String,
    ) : LivePreviewSessionOpenResult

    /**
     * observedStatus defaults to null, so a failure can be reported without an observed status.
     */
    data class Failure(
        val reason: LivePreviewSessionOpenFailureReason,
        val observedStatus: LivePreviewObservedStatus? = null,
    ) : LivePreviewSessionOpenResult
}
