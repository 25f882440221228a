package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object ComposableSingletons_DeviceAdapterKt {
    /**
     * The key must stay unique among these singletons; tracked = false fits a block that captures
     * nothing and never changes.
     */
    internal val `lambda$-692716501` =
        composableLambdaInstance(
            key = -692716501,
            tracked = false,
        ) @Composable {
            val item =
                DeviceRowUi(
                    did = "B000580WCNFF",
                    name = "Living Room",
                    savedStatus = DeviceStatus.Online,
                    listStatusLabel = UiText.Dynamic("Online"),
                    listStatusColorRes = R.color.title_blue,
                )
            // All five callbacks are no-ops, so taps anywhere in this row do nothing.
            DeviceAdapterItem(
                item = item,
                onItemClick = {},
                onItemLongClick = {},
                onFavoriteClick = {},
                onPlaybackStorageClick = {},
                onSettingsClick = {},
            )
        } as (Composer, Int) -> Unit
}
