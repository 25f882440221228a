package com.pelvivio.look_cam.ui.privacy

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * UI state for the privacy screen.
 */
data class PrivacyUiState(
    val title: UiText = UiText.Resource(R.string.privacy_title),
)
