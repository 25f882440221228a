package com.pelvivio.look_cam.ui.privacy

import androidx.compose.runtime.Composable

/**
 * Composable lambda that renders the privacy screen with its default state and no-op callbacks.
 */
internal object ComposableSingletonsPrivacyScreen {
    /**
     * Built once and reused; the default state shows the privacy title, and every click is
     * ignored.
     */
    val privacyScreenLambda: @Composable () -> Unit =
        @Composable {
            PrivacyScreen(
                state = PrivacyUiState(),
                onNavigateUp = {},
                onAdPrivacyClick = {},
                onAppPrivacyClick = {},
            )
        }
}
