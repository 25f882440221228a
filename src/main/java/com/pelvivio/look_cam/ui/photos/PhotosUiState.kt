/*
 * Immutable snapshot of the photos screen. It holds the album mode, device picker choices, loading
 * and paging flags, error text, the edit-mode selection count and the visible items.
 */
package com.pelvivio.look_cam.ui.photos

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class PhotosUiState(
    val title: UiText = UiText.Resource(R.string.tabbar_photos),
    val mode: AlbumMode = AlbumMode.Photo,
    val selectedDeviceId: String? = null,
    val selectedDeviceLabel: UiText = UiText.Dynamic(""),
    val deviceOptions: List<PhotoDeviceOption> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val canLoadMore: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isEditMode: Boolean = false,
    val selectedCount: Int = 0,
    val items: List<PhotoItemUi> = emptyList()
)
