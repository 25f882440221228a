/*
 * Resolved promo target: its device id, label text and display name.
 */
package com.pelvivio.look_cam.ui.promo

import com.pelvivio.look_cam.common.ui.UiText

data class CloudPromoTargetUi(
    val deviceId: String?,
    val label: UiText,
    val displayName: String?,
)
