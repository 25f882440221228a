/*
 * Immutable state of the message tab. The defaults describe the state before the first load
 * finishes: isLoading true, no selected device, an empty label, no device options and no messages.
 */
package com.pelvivio.look_cam.ui.message

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class MessageUiState(
    val title: UiText = UiText.Resource(R.string.tabbar_message),
    val selectedDeviceId: String? = null,
    val selectedDeviceLabel: UiText = UiText.Dynamic(""),
    val deviceOptions: List<MessageDeviceOption> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val canLoadMore: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val messages: List<MessageItemUi> = emptyList(),
)
