package com.pelvivio.look_cam.ui.cloud.history

import androidx.annotation.ColorRes
import com.pelvivio.look_cam.common.ui.UiText

/** One purchase history row, as mapped from a cloud service order. */
data class CloudHistoryItemUi(
    val orderId: String,
    val deviceId: String,
    val recordTypeText: UiText,
    val serviceText: UiText,
    val cycleText: UiText,
    val beginTime: String,
    val endTimeText: UiText,
    val stateText: UiText,
    @ColorRes val stateColorRes: Int,
)
