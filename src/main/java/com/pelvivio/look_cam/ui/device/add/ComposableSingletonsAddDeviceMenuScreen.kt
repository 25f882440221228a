/*
 * Holds composable lambdas for the add-device menu as properties of one singleton object, so each
 * lambda is built once and shared by every caller. Two of them are text labels with a RowScope
 * receiver, so they can be passed where content runs in a RowScope, as a Material button's does.
 * The other two render AddDeviceMenuScreen with fixed state and no-op callbacks.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("TopLevelPropertyNaming", "UnknownState", "UnknownStay")
object ComposableSingletonsAddDeviceMenuScreen {
    /**
     * Shows the add_menu_ap_open_wifi_settings string at 16 sp in Medium weight. The body never
     * uses the RowScope receiver; it only lets this lambda fit a RowScope content slot.
     */
    internal val openWifiSettingsLabel: @Composable RowScope.() -> Unit = {
        @Suppress("PropertyName")
        androidx.compose.material3.Text(
                androidx.compose.ui.res.stringResource(
                        com.pelvivio.look_cam.R.string.add_menu_ap_open_wifi_settings
                ),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
        )
    }
    /**
     * Same 16 sp size as openWifiSettingsLabel, but in Bold weight with the shared global_continue
     * string.
     */
    internal val continueLabel: @Composable RowScope.() -> Unit = {
        @Suppress("PropertyName")
        androidx.compose.material3.Text(
                androidx.compose.ui.res.stringResource(
                        com.pelvivio.look_cam.R.string.global_continue
                ),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
        )
    }
    /**
     * Guide in Wi-Fi LAN mode with the Wi-Fi title. Every callback is empty, so taps do nothing.
     */
    internal val wifiGuidePreview: @Composable () -> Unit = {
        @Suppress("PropertyName")
        com.pelvivio.look_cam.ui.device.add.AddDeviceMenuScreen(
                state = com.pelvivio.look_cam.ui.device.add.AddDeviceMenuUiState(
                    titleResId = com.pelvivio.look_cam.R.string.add_menu_wifi,
                    guideMode = com.pelvivio.look_cam.ui.device.add.AddDeviceLanMode.Wifi
                ), onNavigateUp = { }, onWifiClick = { }, onOnlineClick = { }, onFourGClick = { },
                onApClick = { }, onOpenWifiSettingsClick = { }, onGuideContinueClick = { }
        )
    }
    /**
     * Builds AddDeviceMenuUiState with no arguments, so the title and guide mode come from that
     * class's defaults rather than from the Wi-Fi values used above.
     */
    internal val defaultScreenPreview: @Composable () -> Unit = {
        @Suppress("PropertyName")
        com.pelvivio.look_cam.ui.device.add.AddDeviceMenuScreen(
                state = com.pelvivio.look_cam.ui.device.add.AddDeviceMenuUiState(),
                onNavigateUp = { }, onWifiClick = { }, onOnlineClick = { }, onFourGClick = { },
                onApClick = { }, onOpenWifiSettingsClick = { }, onGuideContinueClick = { }
        )
    }
}
