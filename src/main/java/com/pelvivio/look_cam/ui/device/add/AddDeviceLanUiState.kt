/*
 * Screen state for the LAN device list, starting as loading with no items.
 */
package com.pelvivio.look_cam.ui.device.add

data class AddDeviceLanUiState(
    val items: List<AddDeviceLanItemUi> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isError: Boolean = false
)
