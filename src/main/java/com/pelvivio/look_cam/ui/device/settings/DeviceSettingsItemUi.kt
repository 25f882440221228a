/*
 * Models the three kinds of row on a device settings screen, all sharing a key, optional icon,
 * title and optional summary. Info rows may omit the icon; Navigation and Action rows require one,
 * and only Action carries a destructive flag.
 */
package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.common.ui.UiText

sealed interface DeviceSettingsItemUi {
    /**
     * Becomes the stableKey of the wrapping DeviceSettingsListItem.Row, so it identifies the row
     * in list diffs.
     */
    val key: String
    val iconRes: Int?
    val title: UiText
    val summary: UiText?

    data class Info(
        override val key: String,
        override val iconRes: Int? = null,
        override val title: UiText,
        override val summary: UiText?,
    ) : DeviceSettingsItemUi

    data class Navigation(
        override val key: String,
        override val iconRes: Int,
        override val title: UiText,
        override val summary: UiText? = null,
    ) : DeviceSettingsItemUi

    data class Action(
        override val key: String,
        override val iconRes: Int,
        override val title: UiText,
        override val summary: UiText? = null,
        val destructive: Boolean = false,
    ) : DeviceSettingsItemUi
}
