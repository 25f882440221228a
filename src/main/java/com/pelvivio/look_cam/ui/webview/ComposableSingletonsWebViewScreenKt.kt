/*
 * Keeps three composable lambdas as single shared instances, each only forwarding to a private
 * composable in the same object. One draws an open-in-browser icon tinted theme blue, one draws a
 * retry label, and one renders the web view screen with a fixed title and in the loading state.
 */
package com.pelvivio.look_cam.ui.webview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * Composable singleton lambdas
 */
object `ComposableSingletons$WebViewScreenKt` {
    internal val `lambda$439455224`: @Composable () -> Unit = { openInBrowserIconContent() }

    /**
     * The RowScope receiver lets this lambda fill row-shaped content slots, though its body draws
     * only the retry text.
     */
    internal val `lambda$-1296909760`: @Composable RowScope.() -> Unit = { retryButtonContent() }

    internal val `lambda$1122732305`: @Composable () -> Unit = { privacyPolicyScreenContent() }

    @Composable
    private fun openInBrowserIconContent() {
        Icon(
            painter = painterResource(id = R.drawable.ic_open_in_browser),
            contentDescription = stringResource(id = R.string.global_open_in_browser),
            modifier = Modifier.size(24.dp),
            tint = LookCamComposeColors.themeBlue
        )
    }

    @Composable
    private fun retryButtonContent() {
        // The label comes from the base module's resources, not the app's own R.
        Text(
            text = stringResource(id = com.pelvivio.look_cam.base.R.string.base_retry)
        )
    }

    // Preview content with no-op callbacks
    @Composable
    private fun privacyPolicyScreenContent() {
        val all = WebViewUiState(
            titleText = "Privacy Policy",
            isLoading = true
        )
        // The state comes first and the seven empty lambdas fill the callback parameters by
        // position, so they must follow the order of WebViewScreen's parameters.
        WebViewScreen(
            all,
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
