package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.DisposableEffectResult

/**
 * SD 卡视频列表 Compose 离屏清理钩子类。
 *
 * **使用场景**： [androidx.compose.runtime.DisposableEffect] 的 onDispose 体，
 * 离屏时取消全部 SD 下载并退出编辑模式。
 *
 * **线程与契约**：[dispose] 是同步方法，依次调用
 * [SdVideoViewModel.cancelAllSdDownloads] 与 [SdVideoViewModel.exitEditMode]。
 *
 * @property vm SD 卡列表 VM 引用。
 */
class SdVideoListDisposeEffect(
    private val vm: SdVideoViewModel,
) : DisposableEffectResult {
    /**
     * Both calls are synchronous because onDispose cannot suspend; downloads are cancelled first,
     * then edit mode is exited.
     */
    override fun dispose() {
        vm.cancelAllSdDownloads()
        vm.exitEditMode()
    }
}
