/*
 * Chooses which alarm settings sections to show from the firmware version string. One specific
 * version, compared after whitespace normalisation, gets all four sections hidden. Any other
 * version gets AlarmSettingsCapabilities built with its default values.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

class LegacyAlarmSettingsCapabilityPolicy : AlarmSettingsCapabilityPolicy {

    override fun resolve(firmwareVersion: String): AlarmSettingsCapabilities {
        // This firmware build gets every alarm option turned off; all others use the defaults
        if (normalizeFirmwareVersion(firmwareVersion) == normalizeFirmwareVersion(FIRMWARE_VERSION_LIMITED_ALARM_OPTIONS)) {
            return AlarmSettingsCapabilities(
                showScheduleSection = false,
                showWarningTone = false,
                showPushNotifications = false,
                showIntervalSeconds = false
            )
        }
        return AlarmSettingsCapabilities()
    }

    /**
     * Trims both ends and turns each run of whitespace into one space, so "a  b " becomes "a b".
     * Extra spacing in the reported version therefore still matches.
     */
    private fun normalizeFirmwareVersion(value: String): String {
        return value.trim()
            .replace(WHITESPACE_REGEX, " ")
    }

    private companion object {
        /**
         * Both sides of the comparison are normalised, so the spacing in this constant need not
         * match the device exactly. Other differences, such as letter case, still prevent a match.
         */
        const val FIRMWARE_VERSION_LIMITED_ALARM_OPTIONS = "Feb 5 2023 18:37:04"

        /**
         * Compiled once in the companion, not on every resolve call.
         */
        val WHITESPACE_REGEX = "\\s+".toRegex()
    }
}
