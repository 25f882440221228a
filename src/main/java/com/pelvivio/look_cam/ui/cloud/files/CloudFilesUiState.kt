/*
 * Holds one immutable snapshot of the cloud files screen: the selected and available days, the
 * loading, error and paging flags, the edit-mode selection count, the download summary and the
 * item list.
 */
package com.pelvivio.look_cam.ui.cloud.files

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.download.DownloadSummaryUi

/**
 * The defaults describe a first load: today's day, loading set, no items and nothing selected.
 */
data class CloudFilesUiState(
    val day: String = todayString(),
    val isLocalMode: Boolean = false,
    val availableDays: List<String> = emptyList(),
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val canLoadMore: Boolean = false,
    val isEditMode: Boolean = false,
    val selectedCount: Int = 0,
    val isDownloading: Boolean = false,
    val downloadSummary: DownloadSummaryUi? = null,
    val items: List<CloudFileItemUi> = emptyList(),
)
