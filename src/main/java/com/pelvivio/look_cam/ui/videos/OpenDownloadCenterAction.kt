package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.base.mvvm.UiEvent

/**
 * 打开下载中心动作类。
 *
 * **线程与契约**：[invoke] 同步委托给 [openDownloadCenter]。
 *
 * @property onUiEvent [UiEvent] 派发回调。
 */
internal class OpenDownloadCenterAction(
    private val onUiEvent: (UiEvent) -> Unit,
) : () -> Unit {
    /**
     * Implementing () -> Unit lets this be passed as a plain callback.
     */
    override operator fun invoke() {
        openDownloadCenter(onUiEvent)
    }
}
