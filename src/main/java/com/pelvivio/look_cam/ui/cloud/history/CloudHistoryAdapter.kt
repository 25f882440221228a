/*
 * Shows cloud history rows in a RecyclerView whose item views are ComposeViews. The adapter diffs
 * rows by orderId for identity and by full equality for content. Each holder sets its Compose
 * content once, when it is created. Binding then only writes the row into a state holder that the
 * composition reads, so the card recomposes without new content being set. Recycling writes null,
 * which renders an empty Box. A preview renders one sample card.
 */
package com.pelvivio.look_cam.ui.cloud.history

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
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

class CloudHistoryAdapter : ListAdapter<CloudHistoryItemUi, CloudHistoryAdapter.Vh>(Diff) {
    companion object {
        /**
         * Rows are the same item when their orderId matches. Their content is the same when the
         * data objects are equal, so a change in any field rebinds the row.
         */
        val Diff = object : DiffUtil.ItemCallback<CloudHistoryItemUi>() {
            override fun areItemsTheSame(oldItem: CloudHistoryItemUi, newItem: CloudHistoryItemUi): Boolean {
                return oldItem.orderId == newItem.orderId
            }

            override fun areContentsTheSame(oldItem: CloudHistoryItemUi, newItem: CloudHistoryItemUi): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * RecyclerView 负责历史列表的滚动与复用；itemView 为 ComposeView，
     * 由 holder 设置组合策略并声明 Compose 内容。
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        // Matches the parent's width and wraps its height, so the card's content sets the row
        // height.
        val view = ComposeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return Vh(view)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: Vh) {
        // Clearing before the holder goes to the pool keeps a stale card from showing when the
        // holder is reused.
        holder.clear()
        super.onViewRecycled(holder)
    }

    class Vh(
        composeView: ComposeView
    ) : RecyclerView.ViewHolder(composeView) {
        /**
         * Read inside setContent, so writing it triggers recomposition of that holder's card.
         */
        private val renderState = mutableStateOf<CloudHistoryItemUi?>(null)

        init {
            // The composition is disposed when the view leaves the window or is dropped from the
            // recycled pool.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            composeView.setContent {
                LookCamComposeTheme {
                    CloudHistoryAdapterItem(item = renderState.value)
                }
            }
        }

        fun bind(item: CloudHistoryItemUi) {
            // Only updates the state; the content set in init draws it.
            renderState.value = item
        }

        fun clear() {
            renderState.value = null
        }
    }
}

@Composable
internal fun CloudHistoryAdapterItem(
    item: CloudHistoryItemUi?,
    modifier: Modifier = Modifier
) {
    // A null row draws an empty Box with the caller's modifier, which is what a cleared holder
    // shows.
    if (item == null) {
        Box(modifier = modifier)
        return
    }

    // The bottom padding spaces the cards in the list.
    CloudHistoryItemCard(
        item = item,
        modifier = modifier.padding(bottom = 8.dp)
    )
}

/**
 * Renders one card with fixed sample values on a light background.
 */
@Preview(name = "Compose / history card current", showBackground = true, backgroundColor = 0xFFF5F5F7)
@Composable
private fun CloudHistoryAdapterItemPreview() {
    LookCamComposeTheme {
        CloudHistoryItemCard(
            item = CloudHistoryItemUi(
                orderId = "order-1",
                deviceId = "order-1",
                recordTypeText = UiText.Dynamic("历史订单 order-1"),
                serviceText = UiText.Dynamic("已用 7200 秒"),
                cycleText = UiText.Dynamic("2400 秒 / 6000 秒"),
                beginTime = "2026-07-02 10:00:00",
                endTimeText = UiText.Dynamic("保留至 07-03 10:00"),
                stateText = UiText.Dynamic("计费完成"),
                stateColorRes = R.color.title_blue
            )
        )
    }
}
