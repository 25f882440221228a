/*
 * Keeps composable content for the log viewer screen in fields of one object, so each lambda is
 * created once at initialization and reused. One field renders LogViewerScreen from a Content
 * state holding eight copies of one sample line, each ending in a newline. The others supply the
 * copy and share labels and a tinted overflow icon.
 */
package com.pelvivio.look_cam.ui.more.logs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

object `ComposableSingletons$LogViewerScreenKt` {

    // Preview of the log viewer with repeated sample lines and no-op callbacks
    internal val `lambda$772415136`: @Composable () -> Unit = {
        val state: LogViewerPreviewState = LogViewerPreviewState.Content(
            "2026-05-07 10:00:00.000 D/LookCam: sample log line\n".repeat(8)
        )
        LogViewerScreen(
            "app.log",
            state,
            {},
            {},
            {},
            {}
        )
    }

    internal val `lambda$-1298161037`: @Composable () -> Unit = {
        Text(stringResource(R.string.log_viewer_action_copy))
    }

    internal val `lambda$-1094172589`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_toolbar_more),
            contentDescription = stringResource(R.string.multi_preview_action_more),
            tint = LookCamComposeColors.themeBlue
        )
    }

    internal val `lambda$-745516918`: @Composable () -> Unit = {
        Text(stringResource(R.string.log_viewer_action_share))
    }

    /**
     * The retry label takes a RowScope receiver, so it can only be invoked where a row scope is
     * available. Its text comes from the base module's resources rather than this app's R.
     */
    internal val `lambda$-1787434856`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.pelvivio.look_cam.base.R.string.base_retry))
    }

}
