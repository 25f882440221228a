/*
 * Renders one full-screen page of a media preview: a black box that, when an item is present,
 * hosts a ZoomableImageView through AndroidView and layers a status panel or a play icon on top.
 * Image loading belongs to the caller. It receives the view and item through onBindImageView and
 * gets the view back through onReleaseImageView when the AndroidView is disposed. The caller's
 * isImageLoading and isImageLoadFailed flags drive the centered message panel for images. Taps on
 * the view and on the play icon both reach onClick with the same item.
 */
package com.pelvivio.look_cam.ui.media.preview

import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.widget.ZoomableImageView

@Composable
fun LocalMediaPreviewPageItem(
    item: PreviewMediaItem?,
    isImageLoading: Boolean,
    isImageLoadFailed: Boolean,
    onBindImageView: (ZoomableImageView, PreviewMediaItem) -> Unit,
    onReleaseImageView: (ZoomableImageView) -> Unit,
    onClick: (PreviewMediaItem) -> Unit,
    onLongClick: (PreviewMediaItem) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // With a null item only the black box is drawn. No view is created, nothing is bound and
        // no callback can fire.
        if (item != null) {
            // The factory runs once per view, but update runs on first composition and again
            // whenever the captured item or lambdas change. Listeners are therefore reattached to
            // the current item, and onBindImageView may be called several times for the same view.
            AndroidView(
                factory = { context ->
                    ZoomableImageView(context).apply {
                        // MATCH_PARENT sizing keeps the view filling the AndroidView host,
                        // matching the fillMaxSize modifier passed below.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        setBackgroundColor(android.graphics.Color.BLACK)
                        contentDescription = context.getString(R.string.message_preview_title)
                    }
                },
                update = { imageView ->
                    imageView.setOnClickListener { onClick(item) }
                    imageView.setOnLongClickListener {
                        onLongClick(item)
                        // Returning true marks the long press as consumed, so Android does not
                        // also deliver a regular click when the finger lifts.
                        true
                    }
                    onBindImageView(imageView, item)
                },
                onRelease = onReleaseImageView,
                modifier = Modifier.fillMaxSize()
            )

            // The panel appears only for images, and only while at least one status flag is set.
            // With both flags false, the image view is left unobstructed.
            if (item.kind == PreviewMediaKind.Image && (isImageLoading || isImageLoadFailed)) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(
                            color = Color.Black.copy(alpha = 0.58f),
                            shape = RoundedCornerShape(10.dp)
                        )
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Loading takes precedence over failure. For example, isImageLoading true with
                    // isImageLoadFailed true still shows the spinner and loading text, not the
                    // failure message.
                    if (isImageLoading) {
                        CircularProgressIndicator(
                            color = Color.White,
                            strokeWidth = 3.dp,
                            modifier = Modifier.size(36.dp)
                        )
                        Text(
                            text = stringResource(R.string.message_image_loading),
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 10.dp)
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.message_image_load_failed),
                            color = Color.White,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // Any non-image kind gets the play icon. Its clickable handles taps inside the 56dp
            // icon itself and routes them to onClick, the same callback the image view uses.
            if (item.kind != PreviewMediaKind.Image) {
                Image(
                    painter = painterResource(R.drawable.ic_play_overlay),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(56.dp)
                        .clickable { onClick(item) }
                )
            }
        }
    }
}

/**
 * Passing a null item previews just the empty black page with no-op callbacks, so no
 * ZoomableImageView is created.
 */
@Preview(showBackground = true)
@Composable
private fun LocalMediaPreviewPageItemPreview() {
    LookCamComposeTheme {
        LocalMediaPreviewPageItem(
            item = null,
            isImageLoading = false,
            isImageLoadFailed = false,
            onBindImageView = { _, _ -> },
            onReleaseImageView = {},
            onClick = {},
            onLongClick = {}
        )
    }
}
