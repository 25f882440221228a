package com.pelvivio.look_cam.ui.download

/**
 * The saved download speed limit as the Download Center shows it; 0 kbps means no limit.
 */
data class DownloadSpeedLimitUiState(
    val enabled: Boolean = false,
    val limitKbps: Int = 0,
)
