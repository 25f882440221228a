/*
 * Runs the edit action for one device row. It asks the access validator whether editing is
 * allowed, then either opens the device detail screen or shows the blocked reason as a toast.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigator

internal class DeviceActionsEdit(
    private val deviceAccessValidator: DeviceAccessValidator,
    private val item: DeviceRowUi,
    private val context: Context,
    private val navigator: LookCamNavigator
) {
    suspend fun run() {
        // Validation suspends, so run must be called from a coroutine, and nothing is shown until
        // it returns.
        when (val validation = deviceAccessValidator.validateForEdit(item.deviceId)) {
            is DeviceEditAccessValidation.Allowed -> navigateToDeviceDetail(navigator, item.deviceId)
            is DeviceEditAccessValidation.Blocked -> ServiceLocator.toaster.show(validation.message.asString(context))
        }
    }
}
