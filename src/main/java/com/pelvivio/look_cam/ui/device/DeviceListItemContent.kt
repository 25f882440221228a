/*
 * Draws one row of a lazy device list: it looks up the row for the index in items and renders a
 * DeviceCard. Every row receives the same interaction flag and the same click callbacks. Change
 * checks for the item scope and the index go into a dirty mask, which decides whether to run the
 * body or skip to the end of the group.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DeviceListItemContent(
    private val items: List<DeviceRowUi>,
    private val deviceInteractionEnabled: Boolean,
    private val onDeviceClick: (DeviceRowUi) -> Unit,
    private val onActionsClick: (DeviceRowUi) -> Unit,
    private val onCloudClick: (DeviceRowUi) -> Unit,
    private val onTimeFlagClick: (DeviceRowUi) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 describe itemScope. If the caller left them zero, the composer is asked: 0x4
        // means changed and 0x2 means the same.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        // Bits 0x30 describe index in the same way: 0x20 means changed and 0x10 means the same.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when the masked bits equal 0x92. Example: with changed 0 and
        // both checks unchanged, dirty is 0x12, and 0x12 and 0x93 gives 0x12, so the body still
        // runs.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // index must lie within items, or this throws.
            val item = items[index]
            composer.startReplaceGroup(1776465285)
            sourceInformation(composer, "CN(item)*248@9686L358:DeviceScreen.kt#2z480p")
            DeviceCard(
                item = item,
                deviceInteractionEnabled = deviceInteractionEnabled,
                onClick = onDeviceClick,
                onActionsClick = onActionsClick,
                onCloudClick = onCloudClick,
                onTimeFlagClick = onTimeFlagClick,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
