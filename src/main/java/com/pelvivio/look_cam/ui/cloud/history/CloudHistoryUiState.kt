/*
 * Holds the history screen's state; the defaults describe the first load: loading, no error, not
 * refreshing, default title, empty items.
 */
package com.pelvivio.look_cam.ui.cloud.history

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class CloudHistoryUiState(
    val title: UiText = UiText.Resource(R.string.cloud_history_title),
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isRefreshing: Boolean = false,
    val items: List<CloudHistoryItemUi> = emptyList(),
)
