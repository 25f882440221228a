/*
 * Keeps one composable lambda, built once with the object, that draws a single MessageAdapterItem
 * from fixed sample values.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.runtime.Composable
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * MessageAdapter 使用的可组合单例 lambda（预览）。
 */
internal object ComposableSingletonsMessageAdapter {
    /**
     * Both click handlers are empty, so tapping or long-pressing the previewed row does nothing.
     */
    val itemPreview: @Composable (() -> Unit) = {
        MessageAdapterItem(
            item = MessageItemUi(
                1L,
                "B000580WCNFF",
                "Living Room",
                UiText.Resource(R.string.message_type_motion),
                "2026-05-08 14:14:00",
                "https://example.com/image.jpg"
            ),
            onItemClick = {},
            onItemLongClick = {}
        )
    }
}
