/*
 * Shows cloud file rows in a RecyclerView by hosting a Compose card inside each view holder. Each
 * holder creates one ComposeView whose content is set once and reads a mutable state slot. Binding
 * writes the item into that slot and recycling writes null, so the row updates by recomposition
 * rather than by rebuilding views. The three click callbacks pass straight through to
 * CloudFileItemCard. DiffUtil matches rows by itemKey and rebinds a row when equals reports a
 * change.
 */
package com.pelvivio.look_cam.ui.cloud.files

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

internal class CloudFilesAdapter(
    private val onItemClick: (CloudFileItemUi) -> Unit,
    private val onItemLongClick: (CloudFileItemUi) -> Unit,
    private val onActionClick: (CloudFileItemUi) -> Unit,
) : ListAdapter<CloudFileItemUi, CloudFilesAdapter.Vh>(Diff) {

    init {
        // RecyclerView holds back restoring saved layout state, such as scroll position, until the
        // adapter has items, so a list that loads after recreation can still return to its old
        // place.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
            // Rows span the list width and take whatever height the composed card measures.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        return Vh(composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Clearing before the superclass call drops the old item, so a pooled holder shows an empty
     * Box instead of stale content until its next bind.
     */
    override fun onViewRecycled(holder: Vh) {
        holder.clear()
        super.onViewRecycled(holder)
    }

    inner class Vh(composeView: ComposeView) : RecyclerView.ViewHolder(composeView) {
        /**
         * Links binding to the composition: bind and clear write it and setContent reads it, so a
         * change recomposes this row in place.
         */
        private val renderState = mutableStateOf<CloudFileItemUi?>(null)

        init {
            // Keeps the composition while the holder sits in the recycled pool and disposes it
            // only when the pool releases the holder, so the content set below is reused across
            // binds.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            // Content is set once per holder; later binds only change renderState.
            composeView.setContent {
                LookCamComposeTheme {
                    CloudFilesAdapterItem(
                        item = renderState.value,
                        onItemClick = onItemClick,
                        onItemLongClick = onItemLongClick,
                        onActionClick = onActionClick,
                    )
                }
            }
        }

        fun bind(item: CloudFileItemUi) {
            renderState.value = item
        }

        fun clear() {
            renderState.value = null
        }
    }

    private companion object {
        private val Diff =
            object : DiffUtil.ItemCallback<CloudFileItemUi>() {
                // Rows with the same itemKey count as one item, so a reordered file is treated as
                // moved rather than removed and inserted.
                override fun areItemsTheSame(oldItem: CloudFileItemUi, newItem: CloudFileItemUi): Boolean =
                    oldItem.itemKey == newItem.itemKey

                // For the same item, any difference reported by CloudFileItemUi.equals triggers a
                // rebind.
                override fun areContentsTheSame(oldItem: CloudFileItemUi, newItem: CloudFileItemUi): Boolean =
                    oldItem == newItem
            }
    }
}

internal val CloudFileItemUi.isLegacyCsStream: Boolean
    get() = format == CloudFileFormat.LegacyCsStream

@Composable
internal fun CloudFilesAdapterItem(
    item: CloudFileItemUi?,
    onItemClick: (CloudFileItemUi) -> Unit,
    onItemLongClick: (CloudFileItemUi) -> Unit,
    onActionClick: (CloudFileItemUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recycled holders render an empty placeholder until the next bind.
    if (item == null) {
        Box(modifier = modifier)
        return
    }
    // The bottom padding spaces consecutive rows 8dp apart.
    CloudFileItemCard(
        item = item,
        onItemClick = onItemClick,
        onItemLongClick = onItemLongClick,
        onActionClick = onActionClick,
        modifier = modifier.padding(bottom = 8.dp),
    )
}

/**
 * Sample row used only by the preview below.
 */
private fun previewCloudFileRow(): CloudFileItemUi = CloudFileItemUi(
    fileId = 1,
    name = "Cloud_2026-04-09_14-14.mp4",
    lastModified = 1_775_000_000_000,
    sizeBytes = 16_777_216,
)

@Preview(name = "CloudFilesAdapter item")
@Composable
private fun CloudFilesAdapterItemPreview() {
    LookCamComposeTheme {
        CloudFilesAdapterItem(
            item = previewCloudFileRow(),
            onItemClick = {},
            onItemLongClick = {},
            onActionClick = {},
        )
    }
}
