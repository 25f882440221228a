package com.pelvivio.look_cam.ui.more

import androidx.compose.runtime.Composable

/**
 * Every row flag is set to true so the preview shows every optional row, including the debug-only
 * entries. The callbacks do nothing, so taps have no effect.
 */
val moreScreenPreview: @Composable () -> Unit = {
    MoreScreen(
        state = MoreUiState(
            appVersion = "V1.1.0(2026072801)",
            showTutorial = true,
            showPrivacy = true,
            showReview = true,
            showFeedback = true,
            showAppLogs = true,
            showPushDiagnostics = true
        ),
        onAboutClick = {},
        onVersionRowLongClick = {},
        onTutorialClick = {},
        onPrivacyClick = {},
        onReviewClick = {},
        onFeedbackClick = {},
        onAppLogsClick = {},
        onPushDiagnosticsClick = {},
        onCloudPromoClick = {},
        onPromoAdBind = {},
        onPromoAdResume = {},
        onPromoAdPause = {},
        onPromoAdDispose = {}
    )
}
