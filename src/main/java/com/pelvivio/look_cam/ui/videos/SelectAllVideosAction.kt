package com.pelvivio.look_cam.ui.videos

/**
 * 选中全部视频动作类。
 *
 * **线程与契约**：本类仅作调用桥接，把 [receiver] 当作 [SdVideoViewModel]
 * 调用 [SdVideoViewModel.selectAllVideos]。
 *
 * @property receiver 绑定的接收者（[SdVideoViewModel]）。
 */
internal class SelectAllVideosAction(
    private val receiver: Any,
) : () -> Unit {
    /**
     * receiver must be an SdVideoViewModel; any other type throws ClassCastException.
     */
    override operator fun invoke() {
        (receiver as SdVideoViewModel).selectAllVideos()
    }
}
