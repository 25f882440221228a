/*
 * Constant identifiers naming each settings entry, from device id through destroy device; each
 * value is distinct, so comparing by key always tells entries apart.
 */
package com.pelvivio.look_cam.ui.device.settings

object DeviceSettingsItemKey {
    const val DEVICE_ID = "device_id"
    const val ACCESS_PASSWORD = "access_password"
    const val IMEI = "imei"
    const val WIFI = "wifi"
    const val SD_CARD = "sd_card"
    const val IR = "ir"
    const val SYNC_TIME = "sync_time"
    const val ALARM = "alarm"
    const val FIRMWARE = "firmware"
    const val REBOOT = "reboot"
    const val RESET_FACTORY = "reset_factory"
    const val UNBIND = "unbind"
    const val DESTROY_DEVICE = "destroy_device"
}
