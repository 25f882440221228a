/*
 * Represents the outcome of checking access to a device. Three variants carry a DeviceDetail, and
 * Invalid carries only a UiText message.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * Each subclass overrides checkedStatus with its own default. Only Invalid may leave it null.
 */
sealed class DeviceAccessValidation(
    open val checkedStatus: DeviceStatus? = null,
) {
    data class Ready(
        val detail: DeviceDetail,
        override val checkedStatus: DeviceStatus = DeviceStatus.Online,
    ) : DeviceAccessValidation(checkedStatus)

    data class DefaultPassword(
        val detail: DeviceDetail,
        override val checkedStatus: DeviceStatus = DeviceStatus.Online,
    ) : DeviceAccessValidation(checkedStatus)

    data class PasswordError(
        val detail: DeviceDetail,
        override val checkedStatus: DeviceStatus = DeviceStatus.PasswordError,
    ) : DeviceAccessValidation(checkedStatus)

    data class Invalid(
        val message: UiText,
        override val checkedStatus: DeviceStatus? = null,
    ) : DeviceAccessValidation(checkedStatus)
}
