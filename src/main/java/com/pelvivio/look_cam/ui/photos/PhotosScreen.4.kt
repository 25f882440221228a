package com.pelvivio.look_cam.ui.photos

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

internal fun LazyGridScope.photoDisplayItems(
    items: List<PhotoDisplayItem>,
    onItemClick: (PhotoItemUi) -> Unit,
    onItemLongClick: (PhotoItemUi) -> Unit
) {
    // Keys must be unique across headers and media alike, because the grid rejects duplicate keys.
    // Stable keys keep scroll position and item state when the list changes. The content type
    // limits composition reuse to items of the same kind.
    items(
        items = items,
        key = { item -> item.stableKey },
        // Date headers take the full row, media items a single cell
        span = { item -> GridItemSpan(if (item is PhotoDisplayItem.Header) maxLineSpan else 1) },
        contentType = { item ->
            when (item) {
                is PhotoDisplayItem.Header -> "date_header"
                is PhotoDisplayItem.Media -> "media_item"
            }
        }
    ) { item ->
        when (item) {
            is PhotoDisplayItem.Header -> PhotosDateHeader(title = item.title)
            is PhotoDisplayItem.Media -> PhotosMediaCard(
                item = item.item,
                onItemClick = onItemClick,
                onItemLongClick = onItemLongClick
            )
        }
    }
}

@Composable
fun PhotosDateHeader(
    title: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = title,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 2.dp),
        color = LookCamComposeColors.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun PhotosMediaCard(
    item: PhotoItemUi,
    onItemClick: (PhotoItemUi) -> Unit,
    onItemLongClick: (PhotoItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    // A tap goes to onItemClick and a long press to onItemLongClick, both with the same item.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { onItemClick(item) },
                onLongClick = { onItemLongClick(item) }
            ),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = LookCamComposeColors.surface
        ),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp)
    ) {
        // Passes the Card's ColumnScope so the content can use column-only modifiers.
        photosMediaCardContent(ui = item, scope = this)
    }
}
