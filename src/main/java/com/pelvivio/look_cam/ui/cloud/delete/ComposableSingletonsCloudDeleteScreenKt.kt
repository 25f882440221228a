/*
 * Holds one composable lambda that draws the cloud delete screen from a fixed state, with no event
 * handling wired up.
 */
package com.pelvivio.look_cam.ui.cloud.delete

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$CloudDeleteScreenKt` {
    /**
     * The range covers one whole day, from 00:00:00 to 23:59:59, and all seven callbacks do
     * nothing.
     */
    internal val `lambda$-1636035066`: @Composable () -> Unit = {
        CloudDeleteScreen(
            CloudDeleteUiState(
                beginDate = "2026-05-08",
                beginTime = "00:00:00",
                endDate = "2026-05-08",
                endTime = "23:59:59",
            ),
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}
