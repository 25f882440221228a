/*
 * Previews the full history screen with a hand-built state holding one sample entry and the
 * default title.
 */
package com.pelvivio.look_cam.ui.cloud.history

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * CloudHistoryScreen 的 Compose 预览。
 *
 * 展示包含一条服务记录的列表内容。
 */
@Preview(showBackground = true, name = "CloudHistoryScreen")
@Composable
private fun CloudHistoryScreenPreview() {
    // isLoading is set to false because the state defaults to true; the error and refreshing flags
    // keep their defaults, so the state only describes a loaded list.
    CloudHistoryScreen(
        state = CloudHistoryUiState(
            isLoading = false,
            items = listOf(
                CloudHistoryItemUi(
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
            ),
        ),
        onRetryClick = {},
        onRefresh = {},
        onNavigateUp = {},
    )
}
