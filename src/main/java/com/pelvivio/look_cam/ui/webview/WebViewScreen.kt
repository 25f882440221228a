/*
 * Renders a full-screen page that hosts a platform WebView below a top bar, and draws a loading or
 * error overlay over it depending on the UI state. The screen holds no WebView logic of its own.
 * The WebView is built inside AndroidView and handed out through onWebViewCreated, then handed
 * back through onWebViewRelease when it leaves composition. Host resume and pause events are
 * forwarded to the caller's callbacks. The caller's state drives the title and which overlay
 * shows, and the AndroidView stays in composition underneath either overlay.
 */
package com.pelvivio.look_cam.ui.webview

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.base.R
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

@Composable
fun WebViewScreen(
    state: WebViewUiState,
    onNavigateUp: () -> Unit,
    onOpenInBrowserClick: () -> Unit,
    onRetryClick: () -> Unit,
    onWebViewCreated: (WebView) -> Unit,
    onWebViewResume: () -> Unit,
    onWebViewPause: () -> Unit,
    onWebViewRelease: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keep the content clear of whichever bottom inset is larger.
    val bottomPadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    )
    // A non-blank titleText takes precedence over titleResId, and a resource id of 0 means there
    // is no resource, which gives an empty title. For example, the preview passes only titleText,
    // so that literal is what the top bar shows.
    val titleText = when {
        state.titleText.isNotBlank() -> state.titleText
        state.titleResId != 0 -> stringResource(id = state.titleResId)
        else -> ""
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            LookCamTopBar(
                title = titleText,
                onNavigateUp = onNavigateUp,
                navigationIconColor = LookCamComposeColors.themeBlue,
                actions = {
                    IconButton(
                        onClick = onOpenInBrowserClick,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = LookCamComposeColors.themeBlue
                        ),
                        modifier = Modifier.size(48.dp)
                    ) {
                    }
                }
            )
        }
        // weight(1f) gives this box all the height the top bar leaves over. The bottom padding
        // keeps the WebView above the larger of the navigation-bar or gesture inset.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f)
                .padding(bottom = bottomPadding)
                .background(LookCamComposeColors.surface),
            contentAlignment = Alignment.TopStart
        ) {
            // AndroidView runs its factory only when it first creates the view, so
            // onWebViewCreated receives each new WebView instance exactly once. Remembering the
            // lambda keyed on that callback keeps it stable across recompositions.
            val webViewFactory = remember(onWebViewCreated) {
                { context: Context ->
                    WebView(context).also { webView ->
                        onWebViewCreated(webView)
                    }
                }
            }
            // onRelease passes the same WebView instance back when this AndroidView leaves
            // composition, so the caller can tear down what it set up on creation.
            AndroidView(
                factory = webViewFactory,
                modifier = Modifier.fillMaxSize(),
                onRelease = onWebViewRelease
            )
            // Error wins over loading when both flags are set. Each overlay fills the box and is
            // placed after the AndroidView, so it is drawn on top of and covers the page.
            when {
                state.isError -> WebViewError(onRetryClick = onRetryClick)
                state.isLoading -> WebViewLoading()
            }
        }
    }

    // Only ON_RESUME and ON_PAUSE reach the caller; every other lifecycle event is ignored. The
    // handler is remembered on the two callbacks, so it is rebuilt only when one of them changes.
    LegacyViewLifecycleEffect(
        keys = emptyArray(),
        onEvent = remember(onWebViewResume, onWebViewPause) {
            { event: Lifecycle.Event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> onWebViewResume()
                    Lifecycle.Event.ON_PAUSE -> onWebViewPause()
                    else -> Unit
                }
            }
        }
    )
}

/**
 * Centered spinner with a loading caption. The opaque surface background hides the WebView beneath
 * while the page loads.
 */
@Composable
private fun WebViewLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.surface)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(
                text = stringResource(id = R.string.base_loading),
                modifier = Modifier.padding(top = 12.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Centered failure message with a retry button, drawn on the same opaque surface as the loading
 * overlay. Pressing the button calls onRetryClick, leaving the retry itself to the caller.
 */
@Composable
private fun WebViewError(onRetryClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.surface)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(id = R.string.base_error_load_failed),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp
            )
            Button(
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LookCamComposeColors.themeBlue,
                    contentColor = Color.White
                )
            ) {
            }
        }
    }
}

/**
 * Supplies only a literal title and no-op callbacks, which exercises the titleText branch of the
 * title selection inside the app theme.
 */
@Preview
@Composable
private fun WebViewScreenPreview() {
    LookCamComposeTheme {
        WebViewScreen(
            state = WebViewUiState(titleText = "利用规约"),
            onNavigateUp = {},
            onOpenInBrowserClick = {},
            onRetryClick = {},
            onWebViewCreated = {},
            onWebViewResume = {},
            onWebViewPause = {},
            onWebViewRelease = {}
        )
    }
}
