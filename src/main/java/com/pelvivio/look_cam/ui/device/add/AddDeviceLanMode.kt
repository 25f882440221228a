/*
 * Maps LAN add modes to and from navigation argument strings.
 */
package com.pelvivio.look_cam.ui.device.add

enum class AddDeviceLanMode(val navValue: String) {
    Wifi("wifi"),
    Ap("ap");

    companion object {
        fun fromNavValue(value: String?): AddDeviceLanMode {
            // Null or unmatched values yield Wifi.
            return entries.firstOrNull { it.navValue == value } ?: Wifi
        }
    }
}
