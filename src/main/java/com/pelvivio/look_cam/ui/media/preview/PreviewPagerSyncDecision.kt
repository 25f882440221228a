package com.pelvivio.look_cam.ui.media.preview

/**
 * 描述预览分页在外部索引变化后的同步动作
 */
data class PreviewPagerSyncDecision(
    // 需要由调用方执行"无动画滚动"；为空代表无需滚动
    val targetIndex: Int?,
    // 下一轮应写入的"上一次已知当前页"
    val nextCurrentIndex: Int,
    // 是否应标记"初始滚动已完成"
    val consumePendingInitialScroll: Boolean
)
