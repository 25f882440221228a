/*
 * Notification controller that ignores every state change and clear request.
 */
package com.pelvivio.look_cam.ui.download

object NoopDownloadNotificationController : DownloadNotificationController {
    override fun onDownloadStateChanged(state: DownloadCenterUiState) = Unit

    override fun clear() = Unit
}
