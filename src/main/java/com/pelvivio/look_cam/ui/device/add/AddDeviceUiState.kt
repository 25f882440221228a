/*
 * Holds the add-device form as one immutable value: entry mode, title, typed fields, submit
 * progress, per-field errors and a finish flag, starting in online mode.
 */
package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class AddDeviceUiState(
    val entryMode: AddDeviceEntryMode = AddDeviceEntryMode.Online,
    val title: UiText = UiText.Resource(R.string.add_menu_online),
    val deviceId: String = "",
    val alias: String = "",
    val password: String = DEFAULT_PASSWORD,
    val isSubmitting: Boolean = false,
    val deviceIdError: UiText? = null,
    val passwordError: UiText? = null,
    val finish: Boolean = false,
) {
    companion object {
        /**
         * The password field starts with this value instead of empty.
         */
        const val DEFAULT_PASSWORD = "123456"
    }
}
