package com.pelvivio.look_cam.ui.download

/**
 * Filter of the Download Center's History tab; All is the state's default.
 */
enum class DownloadCenterHistoryFilter {
    All,
    Completed,
    Failed,
    Canceled,
}
