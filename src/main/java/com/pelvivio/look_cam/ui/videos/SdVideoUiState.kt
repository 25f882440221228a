/*
 * Describes one immutable snapshot of the videos screen: the chosen device and its options,
 * edit-mode selection, loading, refresh and paging flags, one file's download progress, a download
 * summary and the video list.
 */
package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.download.DownloadSummaryUi

/**
 * Defaults describe a first load with no device chosen: isLoading is true and the label is empty
 * text. Both download byte counts default to 0, so any progress ratio drawn from them must handle
 * a zero total.
 */
data class SdVideoUiState(
    val title: UiText = UiText.Resource(R.string.tabbar_videos),
    val selectedDeviceId: String? = null,
    val selectedDeviceAccessible: Boolean = true,
    val selectedDeviceLabel: UiText = UiText.Dynamic(""),
    val isEditMode: Boolean = false,
    val selectedCount: Int = 0,
    val deviceOptions: List<SdVideoDeviceOption> = emptyList(),
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val canLoadMore: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadingPath: String? = null,
    val downloadingName: String? = null,
    val downloadDownloadedBytes: Long = 0L,
    val downloadTotalBytes: Long = 0L,
    val downloadSummary: DownloadSummaryUi? = null,
    val videos: List<VideoItemUi> = emptyList(),
)
