/*
 * Feeds one history entry with fixed sample values to CloudHistoryAdapterItem for the preview
 * tooling. The function is private, so it is reachable only through the @Preview annotation.
 */
package com.pelvivio.look_cam.ui.cloud.history

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * Compose 预览。
 *
 * 覆盖单条服务记录的状态、标签颜色和有效期展示。
 */
@Preview(showBackground = true, name = "CloudHistoryAdapterItem")
@Composable
private fun CloudHistoryAdapterItemPreview() {
    // The sample mixes resource texts with format arguments and a plain dynamic end time, so both
    // UiText variants appear; the state colour comes from a colour resource.
    CloudHistoryAdapterItem(
        item = CloudHistoryItemUi(
            orderId = "123456789",
            deviceId = "B000580WCNFF",
            recordTypeText = UiText.Resource(R.string.cloud_record_allday),
            serviceText = UiText.Resource(R.string.cloud_history_service_month_format, listOf(1)),
            cycleText = UiText.Resource(R.string.cloud_history_cycle_day_format, listOf("7")),
            beginTime = "2026-04-24 14:00",
            endTimeText = UiText.Dynamic("2026-05-24 14:00"),
            stateText = UiText.Resource(R.string.cloud_history_activated),
            stateColorRes = R.color.title_blue,
        ),
    )
}
