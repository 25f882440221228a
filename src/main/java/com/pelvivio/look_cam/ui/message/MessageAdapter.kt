/*
 * Shows message items in a RecyclerView, with each row a ComposeView that hosts a Compose card.
 * Each view holder sets its content once, when it is created. That content reads a mutable state,
 * so binding only swaps the state's value and Compose redraws the row. Recycling sets the state
 * back to null, which draws an empty Box in place of a card. DiffUtil matches rows by id and
 * rebinds a row only when its item no longer equals the old one.
 */
package com.pelvivio.look_cam.ui.message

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

/**
 * 留言列表适配器。
 */
class MessageAdapter(
    private val onItemClick: (MessageItemUi) -> Unit,
    private val onItemLongClick: (MessageItemUi) -> Unit,
) : ListAdapter<MessageItemUi, MessageAdapter.Vh>(Diff) {

    init {
        // Scroll state is held back while the adapter has no items, so state restored before the
        // first submitted list is not spent on an empty list.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    inner class Vh(composeView: ComposeView) : RecyclerView.ViewHolder(composeView) {
        /**
         * The item the composition draws, where null means no item is bound; both bind and clear
         * write only to this state.
         */
        private val renderState = mutableStateOf<MessageItemUi?>(null)

        init {
            // The composition is disposed when the view leaves the window or when the holder is
            // dropped from the recycled pool.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            composeView.setContent {
                LookCamComposeTheme {
                    MessageAdapterItem(
                        item = renderState.value,
                        onItemClick = onItemClick,
                        onItemLongClick = onItemLongClick,
                    )
                }
            }
        }

        fun bind(item: MessageItemUi) {
            renderState.value = item
        }

        fun clear() {
            renderState.value = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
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

    override fun onViewRecycled(holder: Vh) {
        holder.clear()
        // Clearing first stops a reused holder from briefly drawing the previous message.
        super.onViewRecycled(holder)
    }

    private companion object {
        val Diff = object : DiffUtil.ItemCallback<MessageItemUi>() {
            override fun areItemsTheSame(oldItem: MessageItemUi, newItem: MessageItemUi): Boolean {
                // A matching id marks the same row, so an edited message counts as a change rather
                // than a remove and an insert.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: MessageItemUi, newItem: MessageItemUi): Boolean {
                // Uses the equals method of MessageItemUi, so any unequal field triggers a rebind.
                return oldItem == newItem
            }
        }
    }
}

@Composable
fun MessageAdapterItem(
    item: MessageItemUi?,
    onItemClick: (MessageItemUi) -> Unit,
    onItemLongClick: (MessageItemUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null item comes from a cleared holder, and the empty Box draws nothing.
    if (item == null) {
        Box(modifier = modifier)
        return
    }
    // The 8dp bottom padding is the gap between cards.
    MessageItemCard(
        item,
        onItemClick,
        onItemLongClick,
        modifier.padding(bottom = 8.dp),
    )
}

@Preview(showBackground = true)
@Composable
private fun MessageAdapterItemPreview() {
    LookCamComposeTheme {
        Box(modifier = Modifier.padding(8.dp)) {
            MessageAdapterItem(
                item = MessageItemUi(
                    id = 1L,
                    deviceId = "device-1",
                    deviceAlias = "卧室屏",
                    datetime = "09:30",
                    typeLabel = com.pelvivio.look_cam.common.ui.UiText.Dynamic("收到宝贝的新留言啦"),
                ),
                onItemClick = {},
                onItemLongClick = {},
            )
        }
    }
}
