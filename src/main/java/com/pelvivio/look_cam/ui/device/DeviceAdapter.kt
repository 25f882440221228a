/*
 * Shows a list of device rows in a RecyclerView, with each row a ComposeView that draws
 * DeviceAdapterItem. ListAdapter compares each submitted list with Diff. Rows match by deviceId
 * and are redrawn only when they differ. Each holder sets its Compose content once, when it is
 * created, and that content reads a mutable state. bind writes the row into this state, which
 * recomposes the view, and recycling sets the state back to null. The five click callbacks are
 * handed unchanged to every row.
 */
package com.pelvivio.look_cam.ui.device

import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

class DeviceAdapter(
    private val onDeviceClick: (DeviceRowUi) -> Unit,
    private val onActionsClick: (DeviceRowUi) -> Unit,
    private val onCloudClick: (DeviceRowUi) -> Unit,
    private val onTimeFlagClick: (DeviceRowUi) -> Unit,
    private val onItemLongClick: (DeviceRowUi) -> Unit
) : ListAdapter<DeviceRowUi, DeviceAdapter.Vh>(Diff) {

    private companion object {
        val Diff: DiffUtil.ItemCallback<DeviceRowUi> = object : DiffUtil.ItemCallback<DeviceRowUi>() {

            override fun areItemsTheSame(
                oldItem: DeviceRowUi,
                newItem: DeviceRowUi
            ): Boolean {
                // Identity is deviceId alone, so a row whose other fields changed but whose id
                // stayed the same is updated in place, not removed and inserted.
                return oldItem.deviceId == newItem.deviceId
            }

            override fun areContentsTheSame(
                oldItem: DeviceRowUi,
                newItem: DeviceRowUi
            ): Boolean {
                // Uses DeviceRowUi's equals, so any difference it reports makes the row rebind.
                return oldItem == newItem
            }
        }
    }

    inner class Vh(
        composeView: ComposeView
    ) : RecyclerView.ViewHolder(composeView) {

        /**
         * The holder owns this state. While it is null, the row draws only an empty Box.
         */
        private val renderState = mutableStateOf<DeviceRowUi?>(null)

        init {
            // The composition is released when the view leaves the window or when the pool
            // discards its holder, instead of living as long as the view object.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            // Runs once per holder. Later binds change only renderState, never the content lambda.
            composeView.setContent {
                LookCamComposeTheme {
                    DeviceAdapterItem(
                        item = renderState.value,
                        onDeviceClick = onDeviceClick,
                        onActionsClick = onActionsClick,
                        onCloudClick = onCloudClick,
                        onTimeFlagClick = onTimeFlagClick,
                        onItemLongClick = onItemLongClick
                    )
                }
            }
        }

        fun bind(
            item: DeviceRowUi
        ) {
            // Writing the state recomposes this row with the new data and does not call setContent
            // again.
            renderState.value = item
        }

        fun clear() {
            // Drops the old row so a pooled holder keeps no reference to it and draws empty until
            // the next bind.
            renderState.value = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {

            // The view is built without a parent, so it needs RecyclerView layout params: full
            // width, with height taken from the content.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        return Vh(composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: Vh) {
        // Clears the state before handing the holder back to RecyclerView's own recycle handling.
        holder.clear()
        super.onViewRecycled(holder)
    }
}
