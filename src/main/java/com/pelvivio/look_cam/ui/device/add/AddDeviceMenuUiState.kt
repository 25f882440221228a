/*
 * State for the add-device menu, starting with the default title, no guide mode, a blank Wi-Fi
 * name and a non-Wi-Fi network type.
 */
package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.network.WifiNetworkType

data class AddDeviceMenuUiState(
    val titleResId: Int = R.string.device_add_title,
    val guideMode: AddDeviceLanMode? = null,
    val currentWifiName: String = "",
    val currentNetworkType: WifiNetworkType = WifiNetworkType.NotWifi,
    val isConnectingApDevice: Boolean = false
)
