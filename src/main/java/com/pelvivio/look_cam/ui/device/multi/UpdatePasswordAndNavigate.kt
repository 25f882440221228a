/*
 * Loads the device detail to keep its current alias, saves the new password with it, then opens
 * the device settings screen. If loading fails, a toast shows the error and nothing is saved or
 * navigated.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator

internal suspend fun updatePasswordAndNavigate(
    deviceId: String,
    newPwd: String,
    navigator: LookCamNavigator,
    context: Context,
) {
    when (val detailResult = ServiceLocator.deviceRepository.loadDeviceDetail(deviceId)) {
        is AppResult.Success -> {
            ServiceLocator.deviceRepository.updateDevice(
                deviceId = deviceId,
                alias = detailResult.data.alias,
                password = newPwd,
            )
            navigator.navigate(
                route = DeviceSettingsRoute(
                    deviceId = deviceId,
                ),
            )
        }
        is AppResult.Error -> ServiceLocator.toaster.show(detailResult.message.asString(context))
    }
}
