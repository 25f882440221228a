/*
 * Lays out the full-screen media preview. A ViewPager2, hosted through AndroidView, fills a black
 * box, with an optional empty hint in the middle and a translucent top bar over both. The screen
 * keeps no pager state of its own. The caller attaches and detaches its adapter through the bind
 * and release callbacks, and every visible flag comes from the chrome state.
 */
package com.pelvivio.look_cam.ui.media.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.viewpager2.widget.ViewPager2
import com.pelvivio.look_cam.R

/**
 * Full-screen media preview: a black ViewPager2 that the route binds its adapter to, under a bar
 * with back, title, subtitle and the "more" menu (shown when the current item allows any action).
 */
@Composable
fun LocalMediaPreviewScreen(
    state: LocalMediaPreviewChromeState,
    onNavigateUp: () -> Unit,
    onMoreClick: () -> Unit,
    onPagerBind: (ViewPager2) -> Unit,
    onPagerRelease: (ViewPager2) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // update can run more than once for the same ViewPager2, so onPagerBind has to tolerate
        // repeated calls. onRelease receives that same view when this node leaves composition.
        AndroidView(
            factory = { context -> ViewPager2(context) },
            update = onPagerBind,
            onRelease = onPagerRelease,
            modifier = Modifier.fillMaxSize(),
        )
        // Drawn over the pager, which stays composed even when there are no items.
        if (state.showEmptyHint) {
            Text(
                text = stringResource(R.string.global_no_file),
                color = Color.White,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // Declared last so it draws on top of the pager. The background comes before
        // statusBarsPadding, so the tint runs under the status bar while the buttons sit below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .statusBarsPadding(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onNavigateUp) {
                Icon(painter = painterResource(R.drawable.ic_left), contentDescription = null, tint = Color.White)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(text = state.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null, empty or whitespace-only subtitle leaves the column with only the title
                // line.
                state.subtitle?.takeIf { it.isNotBlank() }?.let {
                    Text(text = it, color = Color.White.copy(alpha = 0.7f), maxLines = 1)
                }
            }
            // The menu button is left out entirely when none of the four actions applies to the
            // current item.
            if (state.canShare || state.canSaveToAlbum || state.canDelete || state.canOpenInBrowser) {
                IconButton(onClick = onMoreClick) {
                    Icon(painter = painterResource(R.drawable.ic_toolbar_more), contentDescription = stringResource(R.string.multi_preview_action_more), tint = Color.White)
                }
            }
        }
    }
}
