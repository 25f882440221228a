/*
 * Holds composable lambdas as single shared values inside one object, so each is built once and
 * the same instance can be handed to the player screen's slots on every recomposition. The values
 * share no state: three are small UI fragments and one is a preview of the whole screen with fixed
 * sample data.
 */
package com.pelvivio.look_cam.ui.cloud.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.PreviewNoopLogger

/**
 * Values are created once, when the object is first accessed.
 */
internal object ComposableSingletonsCloudVideoPlayerScreenKt {
    /**
     * The content description uses the global cancel string, so screen readers announce cancel for
     * this white 24dp icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_left), contentDescription = stringResource(
                R.string.global_cancel
            ), modifier = Modifier.size(24.dp), tint = Color.White
        )
    }

    // Player screen with a fixed sample state and no-op callbacks.
    internal val playerScreenPreview: @Composable () -> Unit = {
        CloudVideoPlayerScreen(
            CloudVideoPlayerUiState(
                "Living Room Camera",
                "2026-04-30 16:30:00.mp4",
                false,
                true,
                false,
                false,
                false,
                true,
                true,
                false,
                42000L,
                180000L,
                "00:42/03:00",
            ),
            PreviewNoopLogger,
            false,
            false,
            false,
            0,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }

    /**
     * The RowScope receiver means this only fits a Row-based slot, such as a button's content.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = com.pelvivio.look_cam.base.R.string.base_retry))
    }

    /**
     * Ignores the SliderState and draws nothing, so a slider given this thumb shows none.
     */
    internal val emptySliderThumb: @Composable (SliderState) -> Unit = { _ -> }
}
