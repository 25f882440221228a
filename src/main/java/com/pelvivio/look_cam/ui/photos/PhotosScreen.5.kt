/*
 * Draws one tile of the photos grid: a clickable card holding a fixed-height box with a thumbnail,
 * badges and an optional selection checkbox. The thumbnail is read from LocalMediaThumbnailCache
 * while composing when it is already cached; otherwise it is decoded on the IO dispatcher inside
 * produceState, and a placeholder image shows until a bitmap exists. Videos also get a play icon,
 * a source badge and a duration next to the time. Image tiles show the time badge only.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Height of the thumbnail box in dp, and also the square size in pixels requested from the cache
 * and decoder, so both stay in step. For example, at density 2.0, 110 dp rounds to 220 px.
 */
private const val PHOTOS_THUMB_SIZE_DP = 110

@Composable
fun PhotosMediaCard(
    item: PhotoItemUi,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The checkbox inside passes a null onCheckedChange, which makes it non-interactive, so taps
    // anywhere on the tile, selection mode included, reach only this onClick.
    Card(
        onClick = onClick,
        modifier = modifier
    ) {
        photosMediaCardContent(item = item, scope = this)
    }
}

/**
 * Thumbnail, badges and selection mark of one media card, drawn inside the card's column.
 */
@Composable
internal fun photosMediaCardContent(item: PhotoItemUi, scope: ColumnScope) {
    // Box children draw in declaration order, so the icon, badges and checkbox below all sit on
    // top of the thumbnail.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(PHOTOS_THUMB_SIZE_DP.dp)
    ) {
        PhotosThumbnail(
            item = item,
            modifier = Modifier.fillMaxSize()
        )
        // The video check runs on every recomposition and picks between the two badge layouts.
        val isVideo = LocalMediaThumbnailCache.isVideo(item.path)
        if (isVideo) {
            Icon(
                painter = painterResource(id = R.drawable.ic_play_overlay),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(28.dp),
                tint = androidx.compose.ui.graphics.Color.Unspecified,
            )
            // Video: top-left source badge.
            Text(
                text = stringResource(sourceBadgeRes(item.source)),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0x661A1A1A))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // Video: bottom-left time/duration badges.
            // Bulk-delete select mode keeps top selection state only; no duration text appears next to time.
            val videoPlaceholder = stringResource(R.string.live_view_record_time_placeholder)
            // The placeholder string must be resolved during composition by stringResource, so it
            // is looked up above and passed in as the default duration text.
            val durationText by produceVideoDurationText(item = item, defaultDurationText = videoPlaceholder)
            val cardTime = formatThumbTime(item.lastModified)
            val cardDuration = durationText
            // In selection mode durationText is null, so only the time badge appears; outside it,
            // time and duration appear together.
            PhotosVideoFooterBadges(
                timeText = cardTime,
                durationText = if (item.showSelection) null else cardDuration,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(),
            )
        } else {
            // Image: bottom-left time badge.
            PhotosVideoFooterBadges(
                timeText = formatThumbTime(item.lastModified),
                durationText = null,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(),
            )
        }
        // Declared last so the checkbox sits in the top-end corner above every other layer; its
        // checked state only mirrors item.selected.
        if (item.showSelection) {
            Checkbox(
                checked = item.selected,
                onCheckedChange = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(40.dp)
            )
        }
    }
}

@Composable
private fun PhotosThumbnail(
    item: PhotoItemUi,
    modifier: Modifier = Modifier
) {
    // The trimmed path keys both remember and produceState, so a path differing only by
    // surrounding whitespace reuses the same lookup.
    val path = item.path.trim()
    val density = LocalDensity.current
    val requestPx = with(density) { PHOTOS_THUMB_SIZE_DP.dp.roundToPx() }
    // The synchronous cache lookup reruns only when path or requestPx change, so a cached
    // thumbnail shows on the first frame without a placeholder flash.
    val cachedBitmap = remember(path, requestPx) {
        if (path.isBlank()) null else LocalMediaThumbnailCache.getCached(path, requestPx, requestPx)
    }
    // Loads the thumbnail off the main thread only when nothing is cached yet.
    val bitmap by produceState(initialValue = cachedBitmap, path, requestPx) {
        value = cachedBitmap
        // Nothing is loaded when the path is blank or a cached bitmap was found, so the bitmap
        // keeps the cached value set above; a blank path therefore always shows the placeholder.
        if (path.isBlank() || cachedBitmap != null) return@produceState
        // The decode runs off the main thread and its result replaces the state value; if it
        // yields null, the placeholder stays.
        value = withContext(Dispatchers.IO) {
            decodePhotoThumbnail(path, requestPx)
        }
    }
    // Delegated state properties cannot be smart-cast, so checkNotNull restates the null check
    // made just above.
    if (bitmap != null) {
        Image(
            bitmap = checkNotNull(bitmap).asImageBitmap(),
            contentDescription = stringResource(R.string.tabbar_photos),
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        // The fallback icon is drawn over a theme surface colour so the empty tile keeps its full
        // size and shape.
        Image(
            painter = painterResource(id = R.drawable.icon_default),
            contentDescription = stringResource(R.string.tabbar_photos),
            modifier = modifier.background(LookCamComposeColors.surfaceContainerHighest),
            contentScale = ContentScale.Crop,
        )
    }
}
