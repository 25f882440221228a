/*
 * Sealed set of requests the device settings screen can raise: opening sub-screens, editing the
 * IMEI, confirming device operations, and refreshing status on navigating up.
 */
package com.pelvivio.look_cam.ui.device.settings

sealed interface DeviceSettingsAction {
    data object OpenAccessPassword : DeviceSettingsAction
    data object OpenWifi : DeviceSettingsAction
    /**
     * The only case carrying data, the IMEI value the edit starts from.
     */
    data class EditImei(val currentImei: String) : DeviceSettingsAction
    data object OpenIrSettings : DeviceSettingsAction
    data object OpenAlarmSettings : DeviceSettingsAction
    data object OpenSdCardSettings : DeviceSettingsAction
    data object ConfirmDestroyDevice : DeviceSettingsAction
    data object ConfirmReboot : DeviceSettingsAction
    data object ConfirmResetFactory : DeviceSettingsAction
    data object ConfirmUnbind : DeviceSettingsAction
    data object RefreshStatusOnNavigateUp : DeviceSettingsAction
}
