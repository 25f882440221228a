/*
 * Contract that receives each download center state change and can clear what it shows.
 */
package com.pelvivio.look_cam.ui.download

interface DownloadNotificationController {
    fun onDownloadStateChanged(state: DownloadCenterUiState)

    fun clear()
}
