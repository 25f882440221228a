/*
 * Wraps the state from a DownloadFile reply and says whether the device accepted the request.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

data class PpcsDownloadFileResponse(
    val state: Int?,
) {
    /**
     * For example, 0 or 1 gives true, while null, 2, -1 or any other value gives false.
     */
    val isAccepted: Boolean
        get() = when (state) {
            PpcsDownloadState.SUCCESS,
            PpcsDownloadState.LEGACY_ACCEPTED,
            -> true
            else -> false
        }
}
