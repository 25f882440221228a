/*
 * Maps LAN selection actions to and from navigation argument strings.
 */
package com.pelvivio.look_cam.ui.device.add

enum class AddDeviceLanSelectionAction(val navValue: String) {
    AddOnly("add_only"),
    WifiConfig("wifi_config");

    companion object {
        fun fromNavValue(value: String?): AddDeviceLanSelectionAction {
            // Null or unmatched values yield AddOnly.
            return entries.firstOrNull { it.navValue == value } ?: AddOnly
        }
    }
}
