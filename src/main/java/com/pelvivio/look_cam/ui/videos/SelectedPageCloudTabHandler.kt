package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.SavedStateHandle

/**
 * 按 openCloudTab 标志切换选中页类。
 *
 * 标志为 true 时把 `selectedPage` 设为 0，并把
 * `SavedStateHandle["openCloudTab"]` 写回 false，清除该一次性标志。
 *
 * **线程与契约**：[invoke] 是 `suspend fun`，调用点必须处于协程上下文。
 *
 * @property selectedPageState 选中页整数状态。
 * @property graphHandle 存放 openCloudTab 标志的 SavedStateHandle。
 */
internal class SelectedPageCloudTabHandler(
    private val selectedPageState: MutableIntState,
    private val graphHandle: SavedStateHandle,
) {
    suspend operator fun invoke(open: Boolean) {
        // A false value changes neither the page nor the stored flag.
        if (open) {
            selectedPageState.intValue = 0
            // Resetting the stored flag to false makes it one-shot, as the class contract
            // requires.
            graphHandle["openCloudTab"] = false
        }
    }
}
