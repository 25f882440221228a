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
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

class CloudHistoryAdapter : ListAdapter<CloudHistoryItemUi, CloudHistoryAdapter.Vh>(Diff) {
    companion object {
        /**
         * Identity is orderId only, so a changed order animates as an update. Content uses
         * data-class equality, and any field change rebinds.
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
        // Explicit RecyclerView params give full width and content height, so each card sizes to
        // its own content.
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
        // Reset before super so a recycled holder shows an empty Box, not a stale order, until it
        // is bound again.
        holder.clear()
        super.onViewRecycled(holder)
    }

    class Vh(
        composeView: ComposeView
    ) : RecyclerView.ViewHolder(composeView) {
        /**
         * setContent runs once per holder. bind and clear only swap this state, and Compose
         * recomposes.
         */
        private val renderState = mutableStateOf<CloudHistoryItemUi?>(null)

        init {
            // The composition survives while the view sits in the recycler pool. It is disposed on
            // window detach outside the pool or when the pool releases the view.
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
    // A null item, after clear, draws an empty Box with no card and no spacing.
    if (item == null) {
        Box(modifier = modifier)
        return
    }

    // The bottom padding is the only spacing between cards.
    CloudHistoryItemCard(
        ui = item,
        modifier = modifier.padding(bottom = 8.dp)
    )
}

@Preview(name = "Compose / history card current", showBackground = true, backgroundColor = 0xFFF5F5F7)
@Composable
private fun CloudHistoryAdapterItemPreview() {
    LookCamComposeTheme {
        CloudHistoryItemCard(
            ui = CloudHistoryItemUi(
                dateText = "2026-07-02 10:00:00",
                trendText = "今日趋势: ↑1        最近：07-01 10:00",
                orderId = "order-1",
                orderStatusText = "计费完成",
                usedDurationText = "已用 7200 秒",
                retainedDurationText = "保留至 07-03 10:00",
                retentionDaysLabelText = "03",
                showOrderStatusBadge = true,
                isCurrent = true,
                isFinished = false,
                progressPercent = 40,
                progressText = "2400 秒 / 6000 秒",
                isRenewEnabled = true,
                titleContentDescription = "历史订单 order-1，计费完成",
                renewConfirmMessage = "确认续购订单 order-1 吗？"
            )
        )
    }
}
