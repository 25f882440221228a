/*
 * Renders LiveQualityDialogContent with fixed sample data. The composable is built once by
 * composableLambdaInstance and held in an object field, so every caller reuses one instance. The
 * quality options are rebuilt on each composition, while both callbacks are remembered no-ops.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember

import com.pelvivio.look_cam.ppcs.media.live.LiveStreamOption

@Suppress("TestFunctionName", "UNCHECKED_CAST", "ObjectPropertyName")
object `ComposableSingletons$LiveQualityDialogContentKt` {
    /**
     * Built under key -567281008 with tracking off, and cast to take the composer and an Int of
     * flags alongside the lambda.
     */
    internal val `lambda$-567281008`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-567281008, false) @Composable {
            // Only HD uses a positional third argument (1); SD and VGA both pass level = 2.
            val options =
                listOf(
                    LiveStreamOption("HD", 1, 1),
                    LiveStreamOption("SD", 2, level = 2),
                    LiveStreamOption("VGA", 3, level = 2)
                )
            // Clicks reach the remembered empty lambdas, so selecting an option or cancelling
            // changes nothing.
            LiveQualityDialogContent(
                deviceName = "Front Door",
                options = options,
                onOptionClick = remember {
                    { _: LiveStreamOption ->
                    }
                },
                onCancelClick = remember { { } }
            )
        } as Function2<Composer, Int, Unit>
}
