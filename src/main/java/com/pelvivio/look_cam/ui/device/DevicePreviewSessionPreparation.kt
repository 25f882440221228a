package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * Preview entry preparation result.
 *
 * It wraps successful PPCS session ownership and non-success UI messages while
 * keeping the checked DeviceStatus available.
 */
sealed class DevicePreviewSessionPreparation(
    open val checkedStatus: DeviceStatus?,
) {
    /** Device detail and retained preview lease are ready for navigation. */
    data class Ready(
        val detail: DeviceDetail,
        val lease: PpcsSessionLease,
        override val checkedStatus: DeviceStatus = DeviceStatus.Online,
    ) : DevicePreviewSessionPreparation(checkedStatus)

    /** Session is ready but the device still uses the default password. */
    data class DefaultPassword(
        val detail: DeviceDetail,
        val lease: PpcsSessionLease,
        override val checkedStatus: DeviceStatus = DeviceStatus.Online,
    ) : DevicePreviewSessionPreparation(checkedStatus)

    /** The PPCS session was rejected because of a wrong password. */
    data class PasswordError(
        val detail: DeviceDetail,
        override val checkedStatus: DeviceStatus = DeviceStatus.PasswordError,
    ) : DevicePreviewSessionPreparation(checkedStatus)

    /** Detail loading or PPCS connect failed with a message for the user. */
    data class Invalid(
        val message: UiText,
        override val checkedStatus: DeviceStatus? = null,
    ) : DevicePreviewSessionPreparation(checkedStatus)
}
