/*
 * Shows device settings sections in a RecyclerView, with each row drawn by Compose. submitSections
 * flattens every section into an optional header plus its rows, and ListAdapter diffs that list
 * against the current one using Diff. Each holder wraps one ComposeView whose content is set once,
 * and bind only replaces the observable renderState. Clicks pass from the composable straight to
 * the onItemClick callback given to the constructor.
 */
package com.pelvivio.look_cam.ui.device.settings

import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

class DeviceSettingsAdapter(
    private val onItemClick: (DeviceSettingsItemUi) -> Unit
) : ListAdapter<DeviceSettingsListItem, DeviceSettingsAdapter.Vh>(Diff) {

    fun submitSections(sections: List<DeviceSettingsSectionUi>) {
        val next = buildList {
            sections.forEachIndexed { sectionIndex, section ->
                section.title?.let { title ->
                    add(DeviceSettingsListItem.Header("$sectionIndex:${title.hashCode()}", title))
                }
                section.items.forEach { add(DeviceSettingsListItem.Row(it)) }
            }
        }
        submitList(next)
    }

    /**
     * There is a single view type, so every holder is a full-width ComposeView that wraps its
     * content height.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
            layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
        }
        return Vh(composeView, onItemClick)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: Vh) {
        // Nulling the state before super lets the composable drop the old item while the view
        // waits in the pool.
        holder.clear()
        super.onViewRecycled(holder)
    }

    class Vh(
        private val composeView: ComposeView,
        private val onItemClick: (DeviceSettingsItemUi) -> Unit
    ) : RecyclerView.ViewHolder(composeView) {
        /**
         * The composition observes this state, so writing it recomposes the row without calling
         * setContent again.
         */
        private val renderState = mutableStateOf<DeviceSettingsRenderItem?>(null)

        init {
            // The composition is disposed on window detach or on release from the recycler pool,
            // not on each rebind.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            composeView.setContent {
                LookCamComposeTheme {
                    DeviceSettingsAdapterItem(
                        item = renderState.value,
                        onItemClick = onItemClick
                    )
                }
            }
        }

        fun bind(item: DeviceSettingsListItem) {
            val context = composeView.context
            renderState.value = when (item) {
                is DeviceSettingsListItem.Header -> {
                    // Text is resolved against the view's context at bind time, so the render item
                    // holds plain strings.
                    DeviceSettingsRenderItem.Header(item.title.asString(context))
                }
                is DeviceSettingsListItem.Row -> {
                    DeviceSettingsRenderItem.Row(
                        item.item,
                        item.item.title.asString(context),
                        item.item.summary?.asString(context),
                        item.item.iconRes,
                        item.item is DeviceSettingsItemUi.Action &&
                            item.item.destructive,
                        item.item is DeviceSettingsItemUi.Navigation,
                        item.item !is DeviceSettingsItemUi.Info
                    )
                }
            }
        }

        fun clear() {
            renderState.value = null
        }
    }

    private companion object {
        val Diff = object : DiffUtil.ItemCallback<DeviceSettingsListItem>() {
            override fun areItemsTheSame(
                oldItem: DeviceSettingsListItem,
                newItem: DeviceSettingsListItem
            ): Boolean {
                // Key and class must both match, so a header and a row that share a key string are
                // never treated as the same item.
                return oldItem.stableKey == newItem.stableKey && oldItem::class == newItem::class
            }

            override fun areContentsTheSame(
                oldItem: DeviceSettingsListItem,
                newItem: DeviceSettingsListItem
            ): Boolean {
                // When equals reports a change, the row is rebound.
                return oldItem == newItem
            }
        }
    }
}
