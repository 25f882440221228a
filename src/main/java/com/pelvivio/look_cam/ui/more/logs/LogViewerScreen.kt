/*
 * Renders a log viewer screen in Jetpack Compose. It has a top bar with an overflow menu for share
 * and copy, and a body that shows one of three things depending on LogViewerPreviewState: a
 * loading spinner, an error with a retry button, or scrollable monospace log text. LogViewerScreen
 * holds no data of its own. It draws whatever state the caller passes in and forwards every user
 * action through the callbacks, so moving between loading, error and content is up to the caller.
 * The only state kept here is whether the menu is open, and that lives inside LogViewerTopBar.
 */
package com.pelvivio.look_cam.ui.more.logs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.R as LookCamBaseR
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * The bottom inset is applied once to the whole column, so the top bar and the body share it. For
 * example, a 48dp navigation bar and a 32dp gesture area give 48dp of bottom padding.
 */
@Composable
fun LogViewerScreen(
    title: String,
    state: LogViewerPreviewState,
    onNavigateUp: () -> Unit,
    onShareClick: () -> Unit,
    onCopyClick: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keep content above whichever is taller: the navigation bar or the gesture area.
    val navigationBarPadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = navigationBarPadding),
    ) {
        LogViewerTopBar(
            title = title,
            onNavigateUp = onNavigateUp,
            onShareClick = onShareClick,
            onCopyClick = onCopyClick,
        )

        // The Box fills whatever height is left below the top bar, and each state composable below
        // fills this Box.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LookCamComposeColors.surface),
        ) {
            // Loading is matched by equality because it carries no data. Error and Content are
            // matched by type so that their message or text can be read.
            when (state) {
                LogViewerPreviewState.Loading -> LogViewerLoading()
                is LogViewerPreviewState.Error -> LogViewerError(state.message, onRetryClick)
                is LogViewerPreviewState.Content -> {
                    LogViewerContent(
                        text = state.text.ifBlank {
                            stringResource(R.string.log_viewer_empty_file)
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun LogViewerTopBar(
    title: String,
    onNavigateUp: () -> Unit,
    onShareClick: () -> Unit,
    onCopyClick: () -> Unit,
) {
    // remember keeps the open flag across recompositions. Keeping it here means the caller never
    // needs to track whether the menu is showing.
    var menuExpanded by remember { mutableStateOf(false) }

    LookCamTopBar(
        title = title,
        onNavigateUp = onNavigateUp,
        containerColor = LookCamComposeColors.themeBlue,
    ) {
        IconButton(onClick = { menuExpanded = true }) {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = null,
            )
        }
        // Tapping outside the menu or pressing back triggers onDismissRequest, which only closes
        // the menu and calls no callback.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            // Each item closes the menu before calling its callback, so the menu is not left open
            // when the action runs.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.common_action_share), fontSize = 15.sp) },
                onClick = {
                    menuExpanded = false
                    onShareClick()
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.log_viewer_action_copy), fontSize = 15.sp) },
                onClick = {
                    menuExpanded = false
                    onCopyClick()
                },
            )
        }
    }
}

@Composable
private fun LogViewerContent(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Padding is applied after verticalScroll, so the 16dp sits inside the scrolled content and
    // scrolls along with the text.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // The hint sits above the log and scrolls with it. It is outside SelectionContainer, so a
        // text selection cannot include it.
        Text(
            text = stringResource(R.string.log_viewer_tail_hint),
            fontSize = 12.sp,
            lineHeight = 16.sp,
            color = LookCamComposeColors.textSecondary,
        )
        // SelectionContainer lets the user select and copy part of the log, in addition to copying
        // the whole text from the menu.
        SelectionContainer {
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontFamily = FontFamily.Monospace,
                color = LookCamComposeColors.textPrimary,
            )
        }
    }
}

@Composable
private fun LogViewerLoading() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) makes this Box take all of the column's height, so the spinner and label are
        // centered vertically as well as horizontally.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Text(
                    text = stringResource(LookCamBaseR.string.base_loading),
                    modifier = Modifier.padding(top = 12.dp),
                    fontSize = 14.sp,
                    color = LookCamComposeColors.textPrimary,
                )
            }
        }
    }
}

@Composable
private fun LogViewerError(
    message: String,
    onRetryClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Uses the same weighted, centered layout as the loading view, so the error text and
        // button sit in the middle of the body.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A blank message falls back to the generic load-failed text, so the user never
                // sees an empty error.
                Text(
                    text = message.ifBlank { stringResource(LookCamBaseR.string.base_error_load_failed) },
                    fontSize = 14.sp,
                    color = LookCamComposeColors.textPrimary,
                )
                // Retry only calls onRetryClick. The screen changes only when the caller supplies
                // a new state.
                Button(
                    onClick = onRetryClick,
                    modifier = Modifier.padding(top = 12.dp),
                ) {
                    Text(stringResource(LookCamBaseR.string.base_action_retry))
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun LogViewerScreenPreview() {
    // The preview uses the light theme with a single-line Content state, so it shows the hint and
    // the monospace text but not the loading or error layouts.
    LookCamComposeTheme(darkTheme = false) {
        LogViewerScreen(
            title = "Log Viewer",
            state = LogViewerPreviewState.Content(
                text = "06-05 12:00:00.000 D/App: Log viewer preview",
            ),
            onNavigateUp = {},
            onShareClick = {},
            onCopyClick = {},
            onRetryClick = {},
        )
    }
}
