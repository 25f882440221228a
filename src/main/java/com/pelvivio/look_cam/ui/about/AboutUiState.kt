/*
 * Immutable About screen state; defaults show the cloud fallback with the no-device label until a
 * target is resolved.
 */
package com.pelvivio.look_cam.ui.about

import com.pelvivio.look_cam.BuildConfig
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class AboutUiState(
    val title: UiText = UiText.Resource(R.string.global_more_about),
    val versionName: String = BuildConfig.VERSION_NAME,
    val versionCode: Int = BuildConfig.VERSION_CODE,
    val showPromoAd: Boolean = false,
    val showCloudFallback: Boolean = true,
    val cloudTargetDeviceId: String? = null,
    val cloudTargetLabel: UiText = UiText.Resource(R.string.about_cloud_promo_no_device),
) {
    /**
     * For example, versionName "1.2" and versionCode 12 give "1.2(12)".
     */
    val versionLabel: String
        get() = "$versionName($versionCode)"
}
