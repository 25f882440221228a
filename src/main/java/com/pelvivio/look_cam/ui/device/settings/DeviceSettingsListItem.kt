/*
 * Flattens settings items and section headers into one list where each entry exposes a stableKey
 * for identity.
 */
package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.common.ui.UiText

sealed interface DeviceSettingsListItem {
    val stableKey: String

    data class Row(val item: DeviceSettingsItemUi) : DeviceSettingsListItem {
        /**
         * Copied from the item, so header keys and item keys share one key space.
         */
        override val stableKey: String = item.key
    }

    data class Header(
        override val stableKey: String,
        val title: UiText,
    ) : DeviceSettingsListItem
}
