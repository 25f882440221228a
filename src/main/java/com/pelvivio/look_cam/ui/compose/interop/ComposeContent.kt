package com.pelvivio.look_cam.ui.compose.interop

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/** Sets [content] on this ComposeView inside the app's Compose theme. */
fun ComposeView.setLookCamComposeContent(content: @Composable () -> Unit) {
    setContent {
        LookCamComposeTheme(content = content)
    }
}
