/*
 * Wraps screen content in a Material3 pull-to-refresh box and draws at most one overlay above it.
 * The caller's isRefreshing drives the indicator, and onRefresh runs on pull.
 */
package com.pelvivio.look_cam.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Material3 PullToRefresh + オーバーレイの汎用コンテナ。
 *
 * - content の上にローディングやエラーオーバーレイを重ねたい場合に利用
 * - pull-to-refresh インジケータは PullToRefreshBox が表示
 */
@Composable
fun RefreshOverlayContainer(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    loadingOverlay: (@Composable () -> Unit)? = null,
    errorOverlay: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        // 同一ボックス内に通常Composableで重ねる
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Content is emitted first so any overlay stacks above it in the Box.
            content()
            when {
                // The error overlay wins whenever it is non-null, even if a loading overlay is
                // also passed.
                errorOverlay != null -> errorOverlay()
                // Shown only without an error overlay; with both null, content is left uncovered.
                loadingOverlay != null -> loadingOverlay()
            }
        }
    }
}
