/*
 * Supplies two fixed composable lambdas for the Wi-Fi setup screen. The first draws a 24dp refresh
 * icon in theme blue, with a localized content description. The second is preview content. It
 * builds a WifiConfigUiState with a connected SSID and three sample networks, one of which has an
 * empty name, a value of -1 and a true flag. It then renders WifiConfigScreen with the refresh
 * action shown and no-op navigation, refresh and click callbacks.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * Keeping both lambdas as object fields means each is created only once.
 */
object `ComposableSingletons$WifiConfigScreenKt` {
    // Refresh icon of the network list
    internal val `lambda$-1802023991`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.refresh_icon),
            contentDescription = stringResource(R.string.device_refresh),
            modifier = Modifier.size(24.dp),
            tint = LookCamComposeColors.themeBlue
        )
    }

    // Preview content with sample networks
    internal val `lambda$-264197135`: @Composable () -> Unit = {
        val state = WifiConfigUiState(
            connectedSsid = "LookCam_5G", items = listOf(
                WifiNetworkItem("LookCam_5G", 88),
                WifiNetworkItem("Office", 58),
                WifiNetworkItem("", -1, true)
            )
        )
        WifiConfigScreen(
            state = state,
            deviceId = "B000580WCNFF",
            showRefreshAction = true,
            onNavigateUp = {},
            onRefreshClick = {},
            onWifiClick = {},
        )
    }
}
