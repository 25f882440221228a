/*
 * Bundles into one immutable value which purchase sections are shown, the cycle, service and
 * optional picture choices, the selected service id, and the expiry, confirm and
 * renew-confirmation texts.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import com.pelvivio.look_cam.common.ui.UiText

internal data class RenderSelection(
    val showAlarmModeSection: Boolean,
    val showCycleSection: Boolean,
    val showServiceSection: Boolean,
    val showPictureServiceSection: Boolean,
    val cycleOptions: List<CloudBuyCycleUi>,
    val serviceOptions: List<CloudBuyServiceUi>,
    val pictureOption: CloudBuyPictureUi?,
    val selectedServiceId: String?,
    val expireDateText: UiText,
    val confirmText: UiText,
    val shouldShowRenewConfirm: Boolean,
    val renewConfirmMessage: UiText,
)
