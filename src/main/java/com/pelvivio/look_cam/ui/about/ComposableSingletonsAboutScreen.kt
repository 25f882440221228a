package com.pelvivio.look_cam.ui.about

import androidx.compose.runtime.Composable

/**
 * Holds the stateless composable lambda that shows [AboutScreen] with sample state.
 */
object ComposableSingletonsAboutScreenKt {
  /**
   * The back callback does nothing, so this sample can only render and cannot navigate.
   */
  val screenPreview: @Composable () -> Unit = {
    AboutScreen(
        state = AboutUiState(
            versionName = "V1.1.0",
            versionCode = 2026072801,
        ),
        onNavigateUp = { })
  }
}
