/*
 * Bridges a ViewPager2 preview pager into Compose and draws one grid thumbnail card. The pager
 * keeps a single remembered adapter and page callback across recompositions, and these reach the
 * caller's newest lambdas through rememberUpdatedState. Swipes report the selected position, and
 * taps and long presses reach the current handlers. On each update the pager resyncs its list and
 * then snaps, without animation, to whatever index safeIndex yields, doing nothing when it yields
 * null. The thumbnail layers an image, a play overlay for video paths and a time label inside a
 * card that gains a blue border when selected.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.viewpager2.widget.ViewPager2
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.media.preview.LocalMediaPreviewPagerAdapter
import com.pelvivio.look_cam.ui.media.preview.PreviewMediaItem
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import com.pelvivio.look_cam.ui.photos.PhotoItemUi

@Composable
internal fun PhotosLegacyPreviewPager(
    items: List<PreviewMediaItem>,
    currentIndex: Int,
    onIndexChanged: (Int) -> Unit,
    onItemClick: (PreviewMediaItem) -> Unit,
    onItemLongClick: (PreviewMediaItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // These delegates let the adapter and page callback, which are created only once, still call
    // whichever lambdas the latest recomposition passed in.
    val currentOnIndexChanged by rememberUpdatedState(onIndexChanged)
    val currentOnItemClick by rememberUpdatedState(onItemClick)
    val currentOnItemLongClick by rememberUpdatedState(onItemLongClick)
    // Remembered with no keys, so one adapter instance lives as long as this composable; update
    // re-attaches it if the view ever holds a different adapter.
    val adapter = remember {
        LocalMediaPreviewPagerAdapter(
            onClick = { currentOnItemClick(it) },
            onLongClick = { currentOnItemLongClick(it) }
        )
    }
    val pageCallback = remember {
        object : ViewPager2.OnPageChangeCallback() {
            /**
             * This fires for user swipes and also for the setCurrentItem calls below, so
             * onIndexChanged can receive the very index this composable just applied.
             */
            override fun onPageSelected(position: Int) {
                currentOnIndexChanged(position)
            }
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            ViewPager2(context).apply {
                id = R.id.preview_pager
                setBackgroundColor(android.graphics.Color.BLACK)
                this.adapter = adapter
                registerOnPageChangeCallback(pageCallback)
            }
        },
        update = { pager ->
            if (pager.adapter !== adapter) {
                pager.adapter = adapter
            }
            if (adapter.currentList != items) {
                // Re-apply the index once the new list has been committed
                adapter.submitList(items) {
                    // safeIndex is evaluated again after the commit, so the pager only moves once
                    // the new items are actually present in the adapter.
                    safeIndex(currentIndex, items)?.let { idx ->
                        if (pager.currentItem != idx) {
                            pager.setCurrentItem(idx, false)
                        }
                    }
                }
            }
            safeIndex(currentIndex, items)?.let { idx ->
                if (pager.currentItem != idx) {
                    // This immediate attempt covers updates where the list is unchanged; when a
                    // new list is still pending, the commit callback above repeats the move.
                    // Passing false jumps without a smooth-scroll animation.
                    pager.setCurrentItem(idx, false)
                }
            }
        },
        onRelease = { pager ->
            pager.unregisterOnPageChangeCallback(pageCallback)
            pager.adapter = null
        }
    )
}

@Composable
fun PhotosLegacyThumbnailItem(
    ui: PhotoItemUi,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(10.dp)
    Card(
        modifier = modifier
            .size(72.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(0.dp),
        border = if (selected) BorderStroke(2.dp, LookCamComposeColors.themeBlue) else null
    ) {
        // Box draws its children in order, so the image sits at the bottom, the play icon above it
        // and the time label on top.
        Box(modifier = Modifier.fillMaxSize()) {
            PhotosLegacyThumbnailImage(ui = ui, modifier = Modifier.fillMaxSize())
            // The icon is added only when isVideo reports the path as a video; Color.Unspecified
            // keeps the drawable's own colours instead of tinting it.
            if (LocalMediaThumbnailCache.isVideo(ui.path)) {
                Icon(
                    painter = painterResource(R.drawable.ic_play_overlay),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center).size(24.dp),
                    tint = Color.Unspecified
                )
            }
            // The label is pinned bottom-left on a semi-transparent dark pill so it stays readable
            // over any image, and maxLines 1 keeps it to a single row inside the 72dp card.
            Text(
                text = formatThumbTime(ui.lastModified),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0x661A1A1A))
                    .padding(horizontal = 4.dp),
                color = Color.White,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
    }
}
