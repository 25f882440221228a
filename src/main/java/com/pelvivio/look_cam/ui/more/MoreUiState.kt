/*
 * Holds the immutable state of the More tab: its title, version text and the flags that pick which
 * entries and cloud promo show. By default no cloud target device is set, the cloud fallback is
 * on, and both cloud texts use no-device resources.
 */
package com.pelvivio.look_cam.ui.more

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * Every field has a default, so MoreUiState() alone is a full starting state. As a data class it
 * can be changed with copy(), naming only the fields that differ.
 */
data class MoreUiState(
    val title: UiText = UiText.Resource(R.string.tabbar_more),
    val appVersion: String = "V1.3.5(2026080601)",
    val showPromoAd: Boolean = false,
    val showCloudFallback: Boolean = true,
    val cloudTargetDeviceId: String? = null,
    val cloudTargetLabel: UiText = UiText.Resource(R.string.about_cloud_promo_no_device),
    val cloudPromoSummary: UiText = UiText.Resource(R.string.more_cloud_promo_no_device),
    val isLookCamVariant: Boolean = false,
    val showAbout: Boolean = true,
    val showAboutDivider: Boolean = true,
    val showTutorial: Boolean = false,
    val showPrivacy: Boolean = false,
    val showReview: Boolean = false,
    val showFeedback: Boolean = false,
    val showAppLogs: Boolean = false,
    val showPushDiagnostics: Boolean = false
)
