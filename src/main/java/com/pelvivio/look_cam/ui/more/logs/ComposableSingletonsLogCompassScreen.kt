/*
 * Keeps composable content for the log compass screen in fields of one object, so each lambda is
 * created once when the object is initialized and then reused. One field renders LogCompassScreen
 * from a fixed, already-loaded state with two rows. The others supply a tinted toolbar icon and
 * two action labels. The fields share nothing and can be invoked in any order.
 */
package com.pelvivio.look_cam.ui.more.logs

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.stability.logs.LogSource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

object `ComposableSingletons$LogCompassScreenKt` {

    // Preview of the log compass screen with two sample files and no-op callbacks
    internal val `lambda$-1109060748`: @Composable () -> Unit = {
        LogCompassScreen(
            LogCompassScreenState(
                rows = listOf(
                    LogFileRowUi(
                        LogSource.XLOG,
                        "xlog_20260507_100000.txt",
                        1_778_148_000_000L,
                        120L * 1024,
                    ),
                    LogFileRowUi(
                        LogSource.XLOG,
                        "xlog_20260507_090000.txt",
                        1_778_144_400_000L,
                        81L * 1024,
                    ),
                ),
                isLoading = false,
            ),
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }

    /**
     * Overflow icon tinted with the theme blue. Its content description is looked up from string
     * resources, so it follows the device locale.
     */
    internal val `lambda$-380143500`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_toolbar_more),
            contentDescription = stringResource(R.string.multi_preview_action_more),
            tint = LookCamComposeColors.themeBlue
        )
    }

    internal val `lambda$1069814621`: @Composable () -> Unit = {
        Text(stringResource(R.string.log_compass_action_export_zip))
    }

    /**
     * Label for the clear-all action, read from resources each time it is composed.
     */
    internal val `lambda$-171208108`: @Composable () -> Unit = {
        Text(stringResource(R.string.log_compass_action_clear_all))
    }

}
