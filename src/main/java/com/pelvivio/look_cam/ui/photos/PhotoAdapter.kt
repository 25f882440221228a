/*
 * Turns a flat list of photo items into a grid with a date header before each run of same-day
 * items, and shows each row in a ComposeView. submitList builds the new display list, diffs it
 * against the current one and tells the RecyclerView what changed. Each view holder sets its
 * Compose content once; binding and recycling only change a mutable state that the content reads,
 * which triggers recomposition. createSpanSizeLookup reads the same display list, so it must be
 * attached to the grid that uses this adapter for headers to span a full row.
 */
package com.pelvivio.look_cam.ui.photos

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.tooling.preview.Preview
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvivio.look_cam.common.time.formatDateYyyyMmDd
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

class PhotoAdapter(
    private val onItemClick: (PhotoItemUi) -> Unit,
    private val onItemLongClick: (PhotoItemUi) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_MEDIA = 1
    }

    sealed interface DisplayItem {
        val stableKey: String

        data class Header(
            override val stableKey: String,
            val title: String
        ) : DisplayItem

        data class Media(
            val item: PhotoItemUi
        ) : DisplayItem {
            override val stableKey: String = item.path
        }
    }

    init {
        // Item ids are the hash of stableKey. Header keys carry a "header:" prefix, while media
        // keys are file paths.
        setHasStableIds(true)
        // Scroll state saved before a restart is only restored once the adapter holds at least one
        // item.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    private var mediaItems: List<PhotoItemUi> = emptyList()
    private var displayItems: List<DisplayItem> = emptyList()

    fun submitList(items: List<PhotoItemUi>) {
        // Copies the caller's list so that later changes to it do not alter the rows being shown.
        val nextMediaItems = items.toList()
        val nextDisplayItems = buildDisplayItems(nextMediaItems)
        // The diff is computed while displayItems still holds the old list. Both fields are then
        // replaced before dispatching, so any binds that the dispatch triggers read the new list.
        val diff = DiffUtil.calculateDiff(DisplayDiffCallback(displayItems, nextDisplayItems))
        mediaItems = nextMediaItems
        displayItems = nextDisplayItems
        diff.dispatchUpdatesTo(this)
    }

    fun currentMediaItems(): List<PhotoItemUi> = mediaItems

    /**
     * Headers take all spanCount columns and media items take one. A position outside the list
     * falls to the else branch and gets 1.
     */
    fun createSpanSizeLookup(spanCount: Int): GridLayoutManager.SpanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return when (displayItems.getOrNull(position)) {
                is DisplayItem.Header -> spanCount
                else -> 1
            }
        }
    }

    override fun getItemCount(): Int = displayItems.size

    override fun getItemId(position: Int): Long = displayItems[position].stableKey.hashCode().toLong()

    override fun getItemViewType(position: Int): Int = when (displayItems[position]) {
        is DisplayItem.Header -> VIEW_TYPE_HEADER
        is DisplayItem.Media -> VIEW_TYPE_MEDIA
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val composeView = ComposeView(parent.context).apply {
            // Full width and content height, so the grid cell sets the width and the composable
            // sets the height.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return when (viewType) {
            // Any view type other than the header type gets a media holder.
            VIEW_TYPE_HEADER -> HeaderVh(composeView)
            else -> MediaVh(composeView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = displayItems[position]) {
            is DisplayItem.Header -> (holder as HeaderVh).bind(item)
            is DisplayItem.Media -> (holder as MediaVh).bind(item.item)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Setting the render state to null makes the composables draw nothing, so a recycled view
        // shows no stale item.
        when (holder) {
            is HeaderVh -> holder.clear()
            is MediaVh -> holder.clear()
        }
        super.onViewRecycled(holder)
    }

    /**
     * Declared as inner because its content uses the outer adapter's click callbacks.
     */
    inner class MediaVh(
        private val composeView: ComposeView
    ) : RecyclerView.ViewHolder(composeView) {
        private val renderState = mutableStateOf<DisplayItem.Media?>(null)

        init {
            // The composition is disposed when the view leaves the window or is released from the
            // recycled pool.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            // Content is set once here. bind and clear only swap renderState, and Compose
            // recomposes when that value changes.
            composeView.setContent {
                LookCamComposeTheme {
                    PhotoMediaAdapterItem(
                        item = renderState.value,
                        onItemClick = onItemClick,
                        onItemLongClick = onItemLongClick
                    )
                }
            }
        }

        fun bind(item: PhotoItemUi) {
            renderState.value = DisplayItem.Media(item)
        }

        fun clear() {
            renderState.value = null
        }
    }

    private class HeaderVh(
        private val composeView: ComposeView
    ) : RecyclerView.ViewHolder(composeView) {
        private val renderState = mutableStateOf<DisplayItem.Header?>(null)

        init {
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            composeView.setContent {
                LookCamComposeTheme {
                    PhotoHeaderAdapterItem(item = renderState.value)
                }
            }
        }

        fun bind(item: DisplayItem.Header) {
            renderState.value = item
        }

        fun clear() {
            renderState.value = null
        }
    }

    private class DisplayDiffCallback(
        private val oldItems: List<DisplayItem>,
        private val newItems: List<DisplayItem>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size
        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            // The class check means a header and a media item are never treated as the same row,
            // even if their keys were equal.
            return oldItem.stableKey == newItem.stableKey && oldItem::class == newItem::class
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Both subclasses are data classes, so this compares every property. A changed title
            // or item gives a rebind instead of a move.
            return oldItems[oldItemPosition] == newItems[newItemPosition]
        }
    }

    // Inserts a date header before each run of items that share the same day.
    private fun buildDisplayItems(items: List<PhotoItemUi>): List<DisplayItem> {
        // Reserves room for about one header per six items; for 12 items the capacity is 14.
        val itemsWithHeaders = ArrayList<DisplayItem>(items.size + (items.size / 6))
        var previousDateKey: String? = null

        items.forEach { item ->
            val dateKey = formatDateYyyyMmDd(item.lastModified.coerceAtLeast(0L))
            // Only a change from the previous item's day adds a header, and items are not sorted
            // here. Days A, A, B, A give Header A, A, A, Header B, B, Header A, A.
            if (dateKey != previousDateKey) {
                itemsWithHeaders += DisplayItem.Header(
                    stableKey = "header:$dateKey",
                    title = dateKey
                )
                previousDateKey = dateKey
            }
            itemsWithHeaders += DisplayItem.Media(item)
        }
        return itemsWithHeaders
    }

}

@Composable
internal fun PhotoHeaderAdapterItem(item: PhotoAdapter.DisplayItem.Header?) {
    // A null item means the holder is unbound or recycled, so nothing is drawn.
    if (item == null) return
    PhotosDateHeader(item.title)
}

@Composable
internal fun PhotoMediaAdapterItem(
    item: PhotoAdapter.DisplayItem.Media?,
    onItemClick: (PhotoItemUi) -> Unit,
    onItemLongClick: (PhotoItemUi) -> Unit
) {
    // Draws nothing while the holder has no bound media item.
    if (item == null) return
    PhotosMediaCard(item.item, onItemClick, onItemLongClick)
}

/**
 * Renders one media card with no-op callbacks, outside any adapter.
 */
@Preview(showBackground = true)
@Composable
private fun PhotoMediaAdapterItemPreview() {
    LookCamComposeTheme {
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
