/*
 * Holds fixed composable lambdas for the multi-device preview screen: two white icons and a sample
 * screen render. Because they live in an object, each lambda is created once and shared by every
 * caller.
 */
package com.pelvivio.look_cam.ui.device.multi

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelvivio.look_cam.R

/**
 * Shared Compose lambdas used by [MultiPreviewScreen] and its preview.
 */
object ComposableSingletonsMultiPreviewScreen {
    /**
     * The add-device icon is fixed at 32dp, and its content description comes from a string
     * resource.
     */
    val addDeviceIcon: @Composable () -> Unit = {
                    Icon(
                        painter = painterResource(R.drawable.ic_multi_preview_add),
                        contentDescription = stringResource(R.string.multi_preview_action_add_device),
                        modifier = Modifier.size(32.dp),
                        tint = Color.White
                    )
                }
    /**
     * Unlike the add icon, this one sets no size modifier, so the Icon uses its default size.
     */
    val moreIcon: @Composable () -> Unit = {
                    Icon(
                        painter = painterResource(R.drawable.ic_toolbar_more),
                        contentDescription = stringResource(R.string.multi_preview_action_more),
                        tint = Color.White
                    )
                }
    /**
     * The sample state has four slots, two filled and two built with the default constructor, so
     * both kinds render. The positional arguments that follow are index 0, three flags and no-op
     * callbacks.
     */
    val screenPreview: @Composable () -> Unit = {
        MultiPreviewScreen(
            MultiPreviewUiState(
                slots = listOf(
                    MultiPreviewSlotUi("A", "Front door"),
                    MultiPreviewSlotUi(),
                    MultiPreviewSlotUi("B", "Garage"),
                    MultiPreviewSlotUi()
                )
            ),
            0,
            false,
            false,
            true,
            {},
            {},
            { _, _ -> },
            { _, _ -> },
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }
}
