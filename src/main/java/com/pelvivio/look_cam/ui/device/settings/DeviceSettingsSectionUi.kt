/*
 * Groups settings rows under an optional heading; a null title means none.
 */
package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.common.ui.UiText

data class DeviceSettingsSectionUi(
    val title: UiText?,
    val items: List<DeviceSettingsItemUi>,
)
