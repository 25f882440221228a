/*
 * Lists cloud playback segments in a RecyclerView, with each row a ComposeView that draws
 * CloudPlaybackSegmentItem inside the app theme. Each holder sets its content once and reads its
 * row from Compose state, so binding only swaps that state and triggers recomposition. DiffUtil
 * matches rows by begin and end time, and recycling clears the state.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * RecyclerView adapter for cloud playback segments, each rendered with Compose.
 */
class CloudPlaybackAdapter(private val onItemClick: (CloudPlaybackSegmentUi) -> Unit) :
    ListAdapter<CloudPlaybackSegmentUi, CloudPlaybackAdapter.Vh>(Diff) {
    inner class Vh(
        composeView: ComposeView,
    ) : RecyclerView.ViewHolder(composeView) {
        /**
         * Holds the current row, which is null while unbound; writing it recomposes the content
         * set in init.
         */
        private val renderState = mutableStateOf<CloudPlaybackSegmentUi?>(null)

        init {
            // Drops the composition when the view detaches from the window or when the pool
            // releases the holder.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            composeView.setContent {
                LookCamComposeTheme {
                    CloudPlaybackSegmentItem(
                        ui = renderState.value,
                        onClick = onItemClick,
                    )
                }
            }
        }

        fun bind(item: CloudPlaybackSegmentUi) {
            renderState.value = item
        }

        fun clear() {
            renderState.value = null
        }
    }

    private companion object {
        private val Diff = object : DiffUtil.ItemCallback<CloudPlaybackSegmentUi>() {
            // Two items are the same row only when their begin and end times both match; their
            // contents are then compared with equals.
            override fun areItemsTheSame(oldItem: CloudPlaybackSegmentUi, newItem: CloudPlaybackSegmentUi): Boolean =
                oldItem.timeBegin == newItem.timeBegin && oldItem.timeEnd == newItem.timeEnd

            override fun areContentsTheSame(oldItem: CloudPlaybackSegmentUi, newItem: CloudPlaybackSegmentUi): Boolean =
                oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        // The row fills the full width, and its height comes from the composed content.
        val composeView = ComposeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            )
        }
        return Vh(composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Clears the state before recycling so a pooled holder does not keep showing the old segment.
     */
    override fun onViewRecycled(holder: Vh) {
        holder.clear()
        super.onViewRecycled(holder)
    }
}
