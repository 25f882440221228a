/*
 * Holds two composable lambdas for the QR capture screen as singleton properties: an icon for
 * picking a QR image, and a rendering of CaptureScanOverlay whose callbacks do nothing.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Suppress("TopLevelPropertyNaming", "UnknownState", "UnknownStay")
object ComposableSingletonsCaptureScanOverlay {
    /**
     * Draws photo_icon at 24 dp, tinted themeBlue. The capture_pick_qr_image string is the content
     * description, which accessibility services read aloud.
     */
    internal val pickQrImageIcon: @Composable () -> Unit = {
        @Suppress("PropertyName")
        androidx.compose.material3.Icon(
                androidx.compose.ui.res.painterResource(
                        com.pelvivio.look_cam.R.mipmap.photo_icon
                ),
                androidx.compose.ui.res.stringResource(com.pelvivio.look_cam.R.string.capture_pick_qr_image),
                modifier = androidx.compose.ui.Modifier.size(24.dp),
                tint = com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors.themeBlue
        )
    }
    /**
     * Both callbacks are empty, so pressing navigate-up or pick-image here has no effect.
     */
    internal val overlayPreview: @Composable () -> Unit = {
        @Suppress("PropertyName")
        com.pelvivio.look_cam.ui.device.add.CaptureScanOverlay(
                onNavigateUp = { }, onPickQrImage = { }
        )
    }
}
