/*
 * Maps add-device entry modes to and from navigation argument strings.
 */
package com.pelvivio.look_cam.ui.device.add

enum class AddDeviceEntryMode(val navValue: String) {
    Online("online"),
    FourG("4g");

    companion object {
        fun fromNavValue(value: String?): AddDeviceEntryMode {
            // Null or unmatched values yield Online.
            return entries.firstOrNull { it.navValue == value } ?: Online
        }
    }
}
