/*
 * Shows one 72dp photo thumbnail in Compose by hosting a classic ImageView through AndroidView.
 * The caller's onBindImageView fills the view and onReleaseImageView receives it when it is
 * dropped. The click and long-click callbacks get the item's index and data. A null item draws
 * only the empty surface, and a selected item gets a 2dp blue border.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import android.content.Context
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.photos.PhotoItemUi

@Composable
internal fun PhotoThumbnailItem(
    item: ThumbnailRenderItem?,
    onBindImageView: (ImageView, PhotoItemUi) -> Unit,
    onReleaseImageView: (ImageView) -> Unit,
    onItemClick: (Int, PhotoItemUi) -> Unit,
    onItemLongClick: (Int, PhotoItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.size(72.dp),
        shape = RoundedCornerShape(8.dp),
        color = LookCamComposeColors.surface,
        shadowElevation = 0.dp,
        border = if (item?.selected == true) BorderStroke(2.dp, LookCamComposeColors.themeBlue) else null
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LookCamComposeColors.surface),
            contentAlignment = Alignment.TopStart
        ) {
            // With no item, only the sized background is drawn and no ImageView is created or
            // bound.
            if (item == null) return@Box

            // The factory is remembered, so one lambda instance is passed across recompositions.
            // New views show the default icon until they are bound.
            val factory = remember {
                { context: Context ->
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setImageResource(R.drawable.icon_default)
                        contentDescription = context.getString(R.string.tabbar_photos)
                    }
                }
            }
            // Keyed on the item and the callbacks, so a changed key builds a new lambda. Each
            // update call resets the listeners so clicks report the current index and data, not a
            // stale one.
            val update = remember(onItemClick, item, onItemLongClick, onBindImageView) {
                { imageView: ImageView ->
                    imageView.setOnClickListener { onItemClick(item.index, item.item) }
                    imageView.setOnLongClickListener {
                        onItemLongClick(item.index, item.item)
                        // Returning true consumes the long press, so no ordinary click fires after
                        // it.
                        true
                    }
                    // Binding runs on every update call, after the listeners are set.
                    onBindImageView(imageView, item.item)
                }
            }

            AndroidView(
                factory = factory,
                modifier = Modifier.fillMaxSize(),
                onRelease = onReleaseImageView,
                update = update
            )

        }
    }
}

@Preview(showBackground = true)
@Composable
private fun PhotoThumbnailItemPreview() {
    LookCamComposeTheme {
    }
}
