/*
 * Shows a list of video items in a RecyclerView, with each row drawn by Compose inside a
 * ComposeView. Each holder sets its Compose content once and keeps the current item in a Compose
 * state field, so bind and recycle only change that state and trigger recomposition. Rows are
 * matched by path through the Diff callback, and the three click callbacks passed to the
 * constructor reach every row. A null item renders as an empty placeholder.
 */
package com.pelvivio.look_cam.ui.videos

import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

class VideoAdapter(
    private val onItemClick: (VideoItemUi) -> Unit,
    private val onItemLongClick: (VideoItemUi) -> Unit,
    private val onCancelDownloadClick: (VideoItemUi) -> Unit,
) : ListAdapter<VideoItemUi, VideoAdapter.Vh>(Diff) {

    init {
        // The RecyclerView waits to restore saved scroll state until the adapter has at least one
        // item, so a list that is submitted later still opens at its old position.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    inner class Vh(
        private val composeView: ComposeView,
    ) : RecyclerView.ViewHolder(composeView) {

        /**
         * Read inside setContent, so each write recomposes the row without rebuilding its content.
         */
        private val renderState = mutableStateOf<VideoItemUi?>(null)

        init {
            // The composition is kept while the holder sits in the recycled pool and is disposed
            // when the pool releases it or the view leaves the window.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            // Runs once per holder; later items arrive only through renderState.
            composeView.setContent {
                LookCamComposeTheme {
                    VideoAdapterItem(
                        item = renderState.value,
                        onItemClick = onItemClick,
                        onItemLongClick = onItemLongClick,
                        onCancelDownloadClick = onCancelDownloadClick,
                    )
                }
            }
        }

        fun bind(item: VideoItemUi) {
            renderState.value = item
        }

        fun clear() {
            renderState.value = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
            // Full width with wrap-content height lets the row's height follow the composed card.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        return Vh(composeView = composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: Vh) {
        // Clearing first means a reused holder never shows the previous item while it waits for
        // its next bind.
        holder.clear()
        super.onViewRecycled(holder)
    }

    private companion object {
        val Diff = object : DiffUtil.ItemCallback<VideoItemUi>() {
            // Identity is the path, so a progress change on the same file counts as an update to
            // that row, not a removal and an insert.
            override fun areItemsTheSame(oldItem: VideoItemUi, newItem: VideoItemUi): Boolean =
                oldItem.path == newItem.path

            // Compares every property, since copy elsewhere shows VideoItemUi is a data class, so
            // a progress change from 60 to 61 rebinds the row.
            override fun areContentsTheSame(oldItem: VideoItemUi, newItem: VideoItemUi): Boolean =
                oldItem == newItem
        }
    }
}

@Composable
internal fun VideoAdapterItem(
    item: VideoItemUi?,
    onItemClick: (VideoItemUi) -> Unit,
    onItemLongClick: (VideoItemUi) -> Unit,
    onCancelDownloadClick: (VideoItemUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (item == null) {
        // Recycled holders render an empty placeholder until rebound.
        Box(modifier = modifier)
    } else {
        // The 8 dp bottom padding goes on the card only, so an empty placeholder adds no gap.
        SdVideoItemCard(
            item,
            onItemClick,
            onItemLongClick,
            onCancelDownloadClick,
            modifier = modifier.padding(bottom = 8.dp),
        )
    }
}

/**
 * Preview of a row downloading at 61% with inline progress shown.
 */
@Preview(name = "VideoAdapterItem compose (raw)", showBackground = true)
@Composable
private fun VideoAdapterItemPreview() {
    LookCamComposeTheme {
        VideoAdapterItem(
            item = VideoItemUi(
                path = "/DCIM/LOCKED/clip.mp4",
                name = "came_20260330_193958_event.mp4",
                lastModified = 1774899598000L,
                sizeBytes = 156L * 1024 * 1024,
                showInlineProgress = true,
                status = VideoFileStatus.Downloading,
                downloadProgressPercent = 61,
            ),
            onItemClick = {},
            onItemLongClick = {},
            onCancelDownloadClick = {},
        )
    }
}
