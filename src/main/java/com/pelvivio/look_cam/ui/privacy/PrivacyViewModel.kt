package com.pelvivio.look_cam.ui.privacy

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent

/**
 * ViewModel for the privacy screen.
 */
class PrivacyViewModel : BaseViewModel<PrivacyUiState>(PrivacyUiState()) {

    /**
     * Emits a one-shot event for the host to open the ad privacy options.
     */
    fun onAdPrivacyClick() {
        // Carries no data; the host decides how to show the options.
        emitEvent(UiEvent.ShowAdPrivacyOptions)
    }

    /**
     * Emits an in-app WebView navigation for the host to open the application privacy policy.
     */
    fun onAppPrivacyClick() {
        // Passes resource ids, not text; the host resolves them, and the More tab owns the page.
        emitEvent(
            UiEvent.OpenWebView(
                owner = UiEvent.TopLevelTabOwner.MORE,
                titleResId = R.string.privacy_web_title,
                urlResId = R.string.privacy_policy_url,
            ),
        )
    }
}
