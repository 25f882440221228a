/*
 * Holds three composable lambdas, each created once by composableLambdaInstance under the key in
 * its name and reused by every caller. One fills a RowScope slot with a retry label, one draws a
 * 25 dp unlock image, and one renders a full LiveViewScreen from sample state with no-op
 * callbacks. Each is cast to a function type that also takes the Composer and an Int of flags, so
 * the RowScope lambda becomes a Function3.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.PreviewNoopLogger

/**
 * ComposableSingletons class for LiveViewScreen
 */
@Suppress("TestFunctionName", "UNCHECKED_CAST", "ObjectPropertyName")
object `ComposableSingletons$LiveViewScreenKt` {
    /**
     * The RowScope receiver is ignored, and the label comes from the base module's R rather than
     * the app's R.
     */
    internal val `lambda$-292663946`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-292663946, false) @Composable { _: RowScope ->
            Text(text = stringResource(com.pelvivio.look_cam.base.R.string.base_retry))
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Unlock icon
     */
    internal val `lambda$-1377090051`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1377090051, false) @Composable {
            // The dev_lock_success string serves as the accessibility description, and the size is
            // fixed at 25 dp whatever the parent offers.
            Image(
                painter = painterResource(R.mipmap.unlock),
                contentDescription = stringResource(R.string.dev_lock_success),
                modifier = Modifier.size(25.dp)
            )
        } as Function2<Composer, Int, Unit>

    /**
     * Only four LiveViewUiState fields are set here, so every other field keeps its default value.
     */
    internal val `lambda$-659846190`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-659846190, false) @Composable {
            // Sample state: a named device still loading, with the cloud tip reporting it as not
            // opened.
            val state =
                LiveViewUiState(
                    displayName = "LookCam",
                    deviceId = "CAM123456",
                    qualityTitle = "HD",
                    cloudTipType = LiveCloudTipType.NotOpened
                )
            // All arguments are positional, so their order must track LiveViewScreen's parameter
            // list. Swapping two parameters of the same type would still compile, yet would bind
            // the wrong values. Each no-op is wrapped in remember, so the same instance survives
            // recomposition and keeps these arguments stable.
            LiveViewScreen(
                state,
                PreviewNoopLogger,
                0,
                true,
                false,
                remember { {} },
                remember { {} },
                remember { { _: DisplayManagerView -> } },
                remember { { _: DisplayManagerView -> } },
                remember { { _: Boolean -> } },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { { _: Int -> } },
                remember { { _: Int -> } },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { {} },
                remember { { _: Int -> } }
            )
        } as Function2<Composer, Int, Unit>
}
