package com.pelvivio.look_cam.ui.photos

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

@Composable
internal fun PhotoHeaderAdapterItem(item: PhotoAdapter.DisplayItem.Header?) {
    // A null item renders nothing, so an empty or missing slot takes up no space.
    if (item == null) return
    PhotosDateHeader(item.title)
}

@Composable
internal fun PhotoMediaAdapterItem(
    item: PhotoAdapter.DisplayItem.Media?,
    onItemClick: (PhotoItemUi) -> Unit,
    onItemLongClick: (PhotoItemUi) -> Unit
) {
    if (item == null) return
    // Click and long-click callbacks are passed straight through and receive the wrapped
    // PhotoItemUi.
    PhotosMediaCard(item.item, onItemClick, onItemLongClick)
}

@Preview(showBackground = true)
@Composable
private fun PhotoMediaAdapterItemPreview() {
    LookCamComposeTheme {
        // The preview calls PhotosMediaCard directly with a cloud-sourced sample item.
        PhotosMediaCard(
            item = PhotoItemUi(
                path = "/storage/demo/12:00:00.jpg",
                name = "12:00:00.jpg",
                source = PhotoMediaSource.CloudDownload
            ),
            onItemClick = {},
            onItemLongClick = {}
        )
    }
}
