/*
 * Feeds a RecyclerView list of log file rows, each drawn by a Compose row inside its own
 * ComposeView. A holder sets its composition content once, when it is created. After that, bind
 * only swaps a state value, which recomposes the row, and recycling sets that value back to null.
 * The Diff callback treats two rows as the same item when source and fileName match. It counts
 * them as unchanged only when the whole rows are equal.
 */
package com.pelvivio.look_cam.ui.more.logs

import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

class LogFileAdapter(
    private val onClick: (LogFileRowUi) -> Unit,
    private val onLongClick: (LogFileRowUi) -> Unit,
) : ListAdapter<LogFileRowUi, LogFileAdapter.Vh>(Diff) {

    inner class Vh(private val composeView: ComposeView) : RecyclerView.ViewHolder(composeView) {
        /**
         * Null means nothing is bound: the row then shows empty texts and ignores clicks.
         */
        private val renderState = mutableStateOf<LogFileRenderItem?>(null)

        init {
            // Disposes the composition when the view leaves the window or its holder is dropped
            // from the recycled-view pool, so compositions do not outlive their views.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            composeView.setContent {
                LookCamComposeTheme {
                    LogFileRowItem(
                        item = renderState.value,
                        onClick = onClick,
                        onLongClick = onLongClick,
                    )
                }
            }
        }

        /**
         * The subtitle is built here with the view's context, so the composable gets finished text
         * and does no formatting itself.
         */
        fun bind(item: LogFileRowUi) {
            renderState.value =
                LogFileRenderItem(
                    row = item,
                    subtitle = buildSubtitle(composeView.context, item),
                )
        }

        fun clear() {
            renderState.value = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val context = parent.context
        return Vh(
            ComposeView(context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            },
        )
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Clearing before super means a pooled holder keeps no old row and cannot fire callbacks with
     * it.
     */
    override fun onViewRecycled(holder: Vh) {
        holder.clear()
        super.onViewRecycled(holder)
    }

    private companion object {
        val Diff = object : DiffUtil.ItemCallback<LogFileRowUi>() {
            override fun areItemsTheSame(oldItem: LogFileRowUi, newItem: LogFileRowUi): Boolean {
                // Identity key. For example, a row whose size changed but whose source and
                // fileName did not is the same item with changed contents, so it updates in place
                // instead of being removed and inserted.
                return oldItem.source == newItem.source && oldItem.fileName == newItem.fileName
            }

            override fun areContentsTheSame(oldItem: LogFileRowUi, newItem: LogFileRowUi): Boolean =
                oldItem == newItem
        }
    }
}
